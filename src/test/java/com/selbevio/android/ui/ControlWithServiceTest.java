/*
 * Sends each notification action to VpnProfileControlActivity as an intent action and checks its
 * effect. control launches the activity with the action and pumps once; serviceStopRequested takes
 * the next stopped-service intent and tells whether it names GoBackend.VpnService. The stages
 * depend on their order. CONNECT before the license is accepted opens SplashActivity and leaves
 * the state DISABLED. After acceptance it connects to Scotland, and once CONNECTING_CANCEL is
 * reached STOP_FOREGROUND and CANCEL are checked. It then connects to Bavaria, where DISCONNECT
 * and then STOP_FOREGROUND stop the service. STOP_ALL stops it and requests one quit.
 */
package com.selbevio.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.selbevio.android.CustomSettings;
import com.selbevio.android.MainApplication;
import com.selbevio.android.backend.GoBackend;
import com.selbevio.android.screen.splash.SplashActivity;
import com.selbevio.android.utils.Constants;
import com.selbevio.android.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import stubs.host.Host;

/** The notification's actions through VpnProfileControlActivity, with the VPN service running. */
@RunWith(RobolectricTestRunner.class)
public class ControlWithServiceTest {

    static void control(Host host, String action) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        host.launch(VpnProfileControlActivity.class, new Intent(app, VpnProfileControlActivity.class).setAction(action));
        host.pump();
    }

    static boolean serviceStopRequested() {
        // getNextStoppedService removes the intent it returns, so each call looks at a stop
        // request not yet seen.
        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        // Null means no stop was requested since the last call.
        return stop != null && stop.getComponent().getClassName().equals(GoBackend.VpnService.class.getName());
    }

    @Test
    public void actionsReachTheRunningService() throws Exception {
        try (Host host = Host.start()) {
            host.openHome();
            control(host, VpnProfileControlActivity.CONNECT);
            assertTrue(host.started.stream().anyMatch(intent -> intent.getComponent().getClassName().equals(SplashActivity.class.getName())));
            assertEquals(GoBackend.State.DISABLED, MainApplication.getCurrentState().getState());

            Utils.setLicenseAccepted();
            // A null prepare result makes VpnService.prepare report that no user consent is
            // needed, so connecting does not wait on a consent screen.
            ShadowVpnService.setPrepareResult(null);
            CustomSettings settings = MainApplication.Companion.getDefaultSharedPreferences();
            settings.putString(Constants.SELECTED_COUNTRY_ID, "United Kingdom");
            settings.putString(Constants.SELECTED_REGION_ID, "Scotland");
            control(host, VpnProfileControlActivity.CONNECT);
            assertTrue(host.waitForState(GoBackend.State.CONNECTING_CANCEL, 30000));
            control(host, VpnProfileControlActivity.STOP_FOREGROUND);
            // While still connecting, STOP_FOREGROUND must not request a service stop.
            assertTrue(!serviceStopRequested());
            control(host, VpnProfileControlActivity.CANCEL);
            assertTrue(host.waitForState(GoBackend.State.CANCELLED, 30000));

            settings.putString(Constants.SELECTED_COUNTRY_ID, "Germany");
            settings.putString(Constants.SELECTED_REGION_ID, "Bavaria");
            control(host, VpnProfileControlActivity.CONNECT);
            assertTrue(host.waitForState(GoBackend.State.CONNECTED, 30000));
            control(host, VpnProfileControlActivity.DISCONNECT);
            assertTrue(host.waitForState(GoBackend.State.DISABLED, 30000));
            control(host, VpnProfileControlActivity.STOP_FOREGROUND);
            // Once the state is DISABLED, the same action does stop the service.
            assertTrue(serviceStopRequested());

            control(host, VpnProfileControlActivity.STOP_ALL);
            assertTrue(serviceStopRequested());
            assertEquals(1, host.quitRequests);
            // STOP_ALL requested exactly one stop, already taken by serviceStopRequested, so none
            // is left.
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
        }
    }
}
