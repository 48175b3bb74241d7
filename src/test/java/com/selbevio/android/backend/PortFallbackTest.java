/*
 * Chooses United Kingdom and Scotland as a returning user, connects with up to 40 s allowed, then
 * reads the endpoint out of the config text of the last result. Exactly one of the first eight
 * engine handles may hold a config, and that config must name the same endpoint. That shows the
 * tunnel left up belongs to the config that was finally used.
 */
package com.selbevio.android.backend;

import static org.junit.Assert.assertTrue;

import com.selbevio.android.CustomSettings;
import com.selbevio.android.MainApplication;
import com.selbevio.android.R;
import com.selbevio.android.ReturningUser;
import com.selbevio.android.screen.home.HomeActivity;
import com.selbevio.android.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Host;
import stubs.nativelibs.WgGoEngine;

/** An endpoint that never answers on the first config's port makes the routine try the second. */
@RunWith(RobolectricTestRunner.class)
public class PortFallbackTest {

    @Test
    public void silentFirstPortFallsBackToTheSecondConfig() throws Exception {
        try (Host host = Host.start()) {
            HomeActivity home = ReturningUser.openHome(host);
            CustomSettings settings = MainApplication.Companion.getDefaultSharedPreferences();
            settings.putString(Constants.SELECTED_COUNTRY_ID, "United Kingdom");
            settings.putString(Constants.SELECTED_REGION_ID, "Scotland");

            host.tap(home.findViewById(R.id.flRoot));
            assertTrue(host.waitForState(GoBackend.State.CONNECTED, 40000));

            String second = MainApplication.getCurrentState().getLastVpnResult().getConfig();
            String endpoint = second.substring(second.indexOf("Endpoint = ") + 11, second.indexOf('\n', second.indexOf("Endpoint = ")));
            int tunnels = 0;
            for (int handle = 0; handle < 8; handle++) {
                String config = WgGoEngine.wgGetConfig(handle);
                if (config != null) {
                    tunnels++;
                    // The engine's text writes the endpoint as lowercase endpoint= and ends the
                    // line with a newline; the config itself is the failure message.
                    assertTrue(config, config.contains("endpoint=" + endpoint + "\n"));
                }
            }
            assertTrue(tunnels == 1);
        }
    }
}
