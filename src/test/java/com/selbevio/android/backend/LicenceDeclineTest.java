/*
 * Opens the licence dialog twice from the root view, closing it once with cancel and once with the
 * close icon. Each time the dialog must be gone and the switch off. After a one-second wait the
 * licence must still be unaccepted, no server request may have been made, and the backend must be
 * DISABLED.
 */
package com.selbevio.android.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;

import com.selbevio.android.MainApplication;
import com.selbevio.android.R;
import com.selbevio.android.screen.home.HomeActivity;
import com.selbevio.android.utils.Utils;
import com.selbevio.android.widget.CustomSwitch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.Host;

/** Declining the licence. */
@RunWith(RobolectricTestRunner.class)
public class LicenceDeclineTest {

    @Test
    public void cancelOrCloseInTheLicenceTurnsTheSwitchOffAndConnectsNothing() throws Exception {
        try (Host host = Host.start()) {
            HomeActivity home = host.openHome();
            CustomSwitch switcher = home.findViewById(R.id.btnSwitcher);
            // Each pass opens a new dialog, so the latest dialog is fetched inside the loop and
            // not before it.
            for (int button : new int[] {R.id.btncancellicense, R.id.ivLicenseCloseButton}) {
                host.tap(home.findViewById(R.id.flRoot));
                Dialog licence = ShadowDialog.getLatestDialog();
                host.tap(licence.findViewById(button));
                assertFalse(licence.isShowing());
                assertFalse(switcher.isChecked());
            }
            // The condition never holds, so this is a plain one-second wait that lets any delayed
            // connect attempt show up before the checks for its absence.
            host.waitFor(() -> false, 1000);
            assertFalse(Utils.isLicenseAccepted());
            assertEquals(0, host.server.requests("/vpn_get_new_by_country_region.php"));
            assertEquals(GoBackend.State.DISABLED, MainApplication.getCurrentState().getState());
        }
    }
}
