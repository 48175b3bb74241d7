/*
 * Opens Home as a returning user, destroys the VPN service so that no instance is registered, then
 * records every state the application reports while it sends each control action in turn through
 * the helper it shares with ControlWithServiceTest.
 */
package com.selbevio.android.ui;

import static com.selbevio.android.ui.ControlWithServiceTest.control;
import static com.selbevio.android.ui.ControlWithServiceTest.serviceStopRequested;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selbevio.android.MainApplication;
import com.selbevio.android.ReturningUser;
import com.selbevio.android.backend.GoBackend;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Host;

/** The notification's actions through VpnProfileControlActivity when the VPN service is not running. */
@RunWith(RobolectricTestRunner.class)
public class ControlWithoutServiceTest {

    @Test
    public void actionsRunOnAFreshBackend() throws Exception {
        try (Host host = Host.start()) {
            ReturningUser.openHome(host);
            // With no instance left, Host.pump builds and creates a new VpnService for the next
            // start aimed at it.
            host.vpn.destroy();
            host.pump();
            assertNull(GoBackend.VpnService.getVpnService());
            List<GoBackend.State> states = new ArrayList<>();
            MainApplication.get().registerListener(() -> states.add(MainApplication.getCurrentState().getState()));

            control(host, VpnProfileControlActivity.DISCONNECT);
            // DISCONNECTING must have been seen by the listener at some point while the current
            // state ends as DISABLED, so a passing state still counts.
            assertTrue(host.waitFor(() -> states.contains(GoBackend.State.DISCONNECTING)
                    && MainApplication.getCurrentState().getState() == GoBackend.State.DISABLED, 10000));
            control(host, VpnProfileControlActivity.CANCEL);
            assertTrue(host.waitForState(GoBackend.State.CANCELLED, 10000));
            control(host, VpnProfileControlActivity.STOP_FOREGROUND);
            control(host, VpnProfileControlActivity.STOP_ALL);
            // With no service running, stopping must neither ask a service to stop nor request
            // quitting the app.
            assertFalse(serviceStopRequested());
            assertEquals(0, host.quitRequests);

            // Connecting last shows that the new backend still reaches CONNECTED after the earlier
            // actions.
            control(host, VpnProfileControlActivity.CONNECT);
            assertTrue(host.waitForState(GoBackend.State.CONNECTED, 30000));
        }
    }
}
