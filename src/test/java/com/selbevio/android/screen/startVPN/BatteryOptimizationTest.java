/*
 * Counts the battery-optimisation requests recorded in host.outside as a returning user connects,
 * then reconnects within the hour, then reconnects after the stored last-shown time has been moved
 * back past an hour. reconnect taps the root view twice, waiting first for DISABLED and then for
 * CONNECTED, so each call makes one full connect.
 */
package com.selbevio.android.screen.startVPN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.selbevio.android.MainApplication;
import com.selbevio.android.R;
import com.selbevio.android.ReturningUser;
import com.selbevio.android.backend.GoBackend;
import com.selbevio.android.screen.home.HomeActivity;
import com.selbevio.android.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Host;

/** Connecting asks to leave battery optimisation, at most once an hour. */
@RunWith(RobolectricTestRunner.class)
public class BatteryOptimizationTest {

    private static long requests(Host host) {
        // Both the action and the package data must match, so other settings intents are not
        // counted.
        return host.outside.stream().filter(intent -> Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(intent.getAction())
                && "package:com.selbevio.android".equals(intent.getDataString())).count();
    }

    private static void reconnect(Host host, HomeActivity home) throws Exception {
        host.tap(home.findViewById(R.id.flRoot));
        assertTrue(host.waitForState(GoBackend.State.DISABLED, 30000));
        host.tap(home.findViewById(R.id.flRoot));
        assertTrue(host.waitForState(GoBackend.State.CONNECTED, 30000));
    }

    @Test
    public void batteryRequestOpensOnConnectAtMostOnceAnHour() throws Exception {
        try (Host host = Host.start()) {
            HomeActivity home = ReturningUser.openHome(host);
            ReturningUser.connect(host, home);
            assertEquals(1, requests(host));

            reconnect(host, home);
            // Still one, because the first request's stored time is less than an hour old.
            assertEquals(1, requests(host));

            // The value is in seconds, like the stored time; 3601 is one second past an hour
            // (3600), so the next connect may ask again.
            MainApplication.Companion.getDefaultSharedPreferences().putLong(Constants.LAST_SHOW_NO_BATTERY_OPTIMIZATIONS,
                    System.currentTimeMillis() / 1000 - 3601);
            reconnect(host, home);
            assertEquals(2, requests(host));
        }
    }
}
