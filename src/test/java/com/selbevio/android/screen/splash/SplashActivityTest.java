/*
 * Starts the app through SplashActivity twice on one Host and server. The first start must finish
 * the splash and open Home after a single startup request that carries the password in its body
 * but not in its query. It must also save a user id, count one start, and load the startup values
 * into GoBackend and the country and city shown on Home. The second start finishes without a new
 * request, keeps the same user id and counts a second start.
 */
package com.selbevio.android.screen.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.selbevio.android.CustomSettings;
import com.selbevio.android.MainApplication;
import com.selbevio.android.R;
import com.selbevio.android.backend.GoBackend;
import com.selbevio.android.screen.home.HomeActivity;
import com.selbevio.android.utils.Constants;
import com.selbevio.android.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Host;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void startLoadsStartupDataIntoTheServiceAndOpensHomeThenReusesTheCache() throws Exception {
        try (Host host = Host.start()) {
            SplashActivity first = host.startApp();
            // The splash finishing marks its handover to Home; the wait is bounded at 30 seconds.
            assertTrue(host.waitFor(first::isFinishing, 30000));
            HomeActivity home = host.activity(HomeActivity.class);
            assertNotNull(home);
            assertEquals(1, host.server.requests("/vpn_get_startup_values.php"));
            // the credentials travel in the request's body, not in its address
            assertFalse(host.server.queries("/vpn_get_startup_values.php").get(0).containsKey("password"));
            assertEquals(Utils.getPassword(), host.server.bodies("/vpn_get_startup_values.php").get(0).get("password"));

            CustomSettings settings = MainApplication.Companion.getDefaultSharedPreferences();
            String userId = settings.getString(Constants.RANDOM_USER_ID, null);
            assertNotNull(userId);
            assertEquals(1, settings.getInteger(Constants.STARTUP_COUNTER, 0));
            assertEquals("7200", GoBackend.getValueStartup("maxWaitTimeForUserToReconnect", null));
            assertEquals("2000", GoBackend.getValueStartup("_vpn_max_download_kbits", null));
            assertEquals("Germany", ((TextView) home.findViewById(R.id.tvCountry)).getText().toString());
            assertEquals("Berlin", ((TextView) home.findViewById(R.id.tvCity)).getText().toString());

            SplashActivity second = host.startApp();
            assertTrue(host.waitFor(second::isFinishing, 30000));
            // Still one request after the second start, so the stored startup values served it.
            assertEquals(1, host.server.requests("/vpn_get_startup_values.php"));
            assertEquals(userId, settings.getString(Constants.RANDOM_USER_ID, null));
            assertEquals(2, settings.getInteger(Constants.STARTUP_COUNTER, 0));
        }
    }
}
