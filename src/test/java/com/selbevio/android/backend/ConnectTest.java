/*
 * Drives a first connection from the home screen. A tap on the root view opens the licence dialog,
 * and its text must finish loading before accept is tapped. VPN consent is then granted and the
 * test waits up to 30 s for CONNECTED. The result is then checked from several sides: the stub
 * server saw that host unlocked, the password went in the request body and not the query, the
 * switch and status labels show on, the country and region labels match the last VPN result, and
 * notification 1 is titled Connected.
 */
package com.selbevio.android.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.selbevio.android.MainApplication;
import com.selbevio.android.R;
import com.selbevio.android.screen.home.HomeActivity;
import com.selbevio.android.tasks.VPNRequestResult;
import com.selbevio.android.ui.LicenseDialog;
import com.selbevio.android.utils.Utils;
import com.selbevio.android.widget.CustomSwitch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.Host;

/** Connecting from the switch, through the licence and the VPN consent. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    /**
     * Reads a view's text as a String; the cast fails if the id names a view that is not a
     * TextView.
     */
    private static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    @Test
    public void switchOnAcceptsLicenceGetsConsentAndConnects() throws Exception {
        try (Host host = Host.start()) {
            HomeActivity home = host.openHome();
            host.tap(home.findViewById(R.id.flRoot));
            LicenseDialog licence = (LicenseDialog) ShadowDialog.getLatestDialog();
            assertTrue(licence.isShowing());
            // The licence text appears only after it loads, so up to 5 s are allowed for the
            // loaded layout to become visible before the text is read.
            assertTrue(host.waitFor(() -> licence.findViewById(R.id.license_loaded_layout).getVisibility() == View.VISIBLE, 5000));
            assertTrue(((TextView) licence.findViewById(R.id.licenseid)).getText().toString().contains("END USER LICENCE AGREEMENT"));

            host.tap(licence.findViewById(R.id.btnacceptlicense));
            assertTrue(Utils.isLicenseAccepted());
            // Consent is granted after the licence is accepted, and the connect that follows may
            // take up to 30 s.
            host.grantVpnConsent(home);
            assertTrue(host.waitForState(GoBackend.State.CONNECTED, 30000));
            host.pump();

            // The last VPN result names the server that was actually chosen, so the later checks
            // compare against it instead of fixed names.
            VPNRequestResult server = MainApplication.getCurrentState().getLastVpnResult();
            assertTrue(host.server.isUnlocked(server.getHostname()));
            String serverRequest = "/vpn_get_new_by_country_region.php";
            // Only the first request to this endpoint is checked: the password must be absent from
            // its query and equal to Utils.getPassword() in its body.
            assertFalse(host.server.queries(serverRequest).get(0).containsKey("password"));
            assertEquals(Utils.getPassword(), host.server.bodies(serverRequest).get(0).get("password"));
            assertTrue(((CustomSwitch) home.findViewById(R.id.btnSwitcher)).isChecked());
            assertEquals(View.VISIBLE, home.findViewById(R.id.tvStatusOn).getVisibility());
            assertEquals(View.INVISIBLE, home.findViewById(R.id.tvStatusOff).getVisibility());
            assertEquals(server.getCountryName(), text(home, R.id.tvCountry));
            assertEquals(server.getRegionName(), text(home, R.id.tvCity));
            NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
            // Notification id 1 is read through the Robolectric shadow, and its title is taken
            // from the standard android.title extra.
            assertEquals("Connected", shadowOf(notifications).getNotification(1).extras.getString("android.title"));
        }
    }
}
