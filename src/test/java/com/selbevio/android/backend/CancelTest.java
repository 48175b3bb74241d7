/*
 * A Robolectric test that a connection attempt can be cancelled from the progress dialog, even
 * after the home screen is recreated mid-attempt. It connects as a returning user to a server
 * whose endpoint stalls, and records every state change through a registered listener. After the
 * close button is tapped, it checks that no CONNECTED state was ever reported, the switch is off,
 * the dialog is gone and the host server never unlocked the endpoint.
 */
package com.selbevio.android.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.selbevio.android.CustomSettings;
import com.selbevio.android.MainApplication;
import com.selbevio.android.R;
import com.selbevio.android.ReturningUser;
import com.selbevio.android.screen.home.HomeActivity;
import com.selbevio.android.utils.Constants;
import com.selbevio.android.widget.CustomSwitch;
import com.selbevio.android.widget.dialogManager.ProgressDialog;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.Host;

/** The progress dialog's close button cancels a connection attempt. */
@RunWith(RobolectricTestRunner.class)
public class CancelTest {

    @Test
    public void closingTheProgressDialogCancelsTheAttempt() throws Exception {
        try (Host host = Host.start()) {
            HomeActivity home = ReturningUser.openHome(host);
            // this server's endpoint does not answer on the port tried first, which keeps the attempt going
            CustomSettings settings = MainApplication.Companion.getDefaultSharedPreferences();
            settings.putString(Constants.SELECTED_COUNTRY_ID, "United Kingdom");
            settings.putString(Constants.SELECTED_REGION_ID, "Scotland");
            List<GoBackend.State> states = new ArrayList<>();
            MainApplication.get().registerListener(() -> states.add(MainApplication.getCurrentState().getState()));

            host.tap(home.findViewById(R.id.flRoot));
            // In CONNECTING_CANCEL the dialog is expected to show its close button, as the next
            // assertions check. 30000 ms is the wait limit.
            assertTrue(host.waitForState(GoBackend.State.CONNECTING_CANCEL, 30000));
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog);
            assertEquals(View.VISIBLE, progress.findViewById(R.id.btnClose).getVisibility());

            // a rotation while connecting: the new screen shows its own progress dialog
            home = host.recreate(home);
            progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog);
            assertTrue(progress.isShowing());
            View close = progress.findViewById(R.id.btnClose);
            assertEquals(View.VISIBLE, close.getVisibility());
            host.tap(close);

            assertTrue(host.waitForState(GoBackend.State.CANCELLED, 30000));
            // A condition that never holds makes this a plain one-second pause, which gives a late
            // CONNECTED time to show up in states.
            host.waitFor(() -> false, 1000);
            assertFalse(states.contains(GoBackend.State.CONNECTED));
            assertEquals(GoBackend.State.CANCELLED, MainApplication.getCurrentState().getState());
            assertFalse(((CustomSwitch) home.findViewById(R.id.btnSwitcher)).isChecked());
            // progress is the recreated screen's dialog, so this checks that closing dismissed it.
            assertFalse(progress.isShowing());
            assertFalse(host.server.isUnlocked("gb-sc-1.vpn-service.example"));
        }
    }
}
