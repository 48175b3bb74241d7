/*
 * Connects as a returning user, records the states, then runs purchase recovery twice. The first
 * run, with nothing bought, must leave the connection as it is with a single /unlock.
 * PaidStore.buy then records a one-year premium, and the second run must pass through CONNECTING
 * back to CONNECTED with a second /unlock.
 */
package com.selbevio.android.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.PaidStore;
import com.selbevio.android.MainApplication;
import com.selbevio.android.ReturningUser;
import com.selbevio.android.backend.GoBackend;
import com.selbevio.android.screen.home.HomeActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Host;

/** While connected, a premium change reconnects (updateVPNSpeed); the same premium again does not. */
@RunWith(RobolectricTestRunner.class)
public class PremiumReconnectTest {

    @Test
    public void premiumChangeWhileConnectedReconnects() throws Exception {
        try (Host host = Host.start()) {
            HomeActivity home = ReturningUser.openHome(host);
            ReturningUser.connect(host, home);
            List<GoBackend.State> states = new ArrayList<>();
            // The listener is registered only after connecting, so a recorded CONNECTING can only
            // come from the premium change.
            MainApplication.get().registerListener(() -> states.add(MainApplication.getCurrentState().getState()));

            GoBackend.subscriptions.recoverPurchases();
            // A plain 3 s wait, because what is checked is that nothing happens.
            host.waitFor(() -> false, 3000);
            assertEquals(1, host.server.requests("/unlock"));
            assertEquals(GoBackend.State.CONNECTED, MainApplication.getCurrentState().getState());

            // The second argument is a millisecond timestamp for the purchase.
            PaidStore.buy("selbevio_premium_1y", 1767225600000L);
            GoBackend.subscriptions.recoverPurchases();
            assertTrue(host.waitFor(() -> states.contains(GoBackend.State.CONNECTING), 10000));
            assertTrue(host.waitForState(GoBackend.State.CONNECTED, 30000));
            // The count reaches 2 only because the reconnect unlocks the server again.
            assertEquals(2, host.server.requests("/unlock"));
        }
    }
}
