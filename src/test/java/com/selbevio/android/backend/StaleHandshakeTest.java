package com.selbevio.android.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selbevio.android.MainApplication;
import com.selbevio.android.ReturningUser;
import com.selbevio.android.screen.home.HomeActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Host;

/** Once connected, a handshake older than the bad-handshake timeout makes the routine reconnect. */
@RunWith(RobolectricTestRunner.class)
public class StaleHandshakeTest {

    @Test
    public void handshakeOlderThanTheTimeoutReconnectsAtTheNextPoll() throws Exception {
        try (Host host = Host.start()) {
            HomeActivity home = ReturningUser.openHome(host);
            // 5 s: the handshake made when connecting is too old at the next poll, a minute later
            GoBackend.startupParameters.put("maxWaitTimeForUserToReconnect", "5");

            ReturningUser.connect(host, home);
            List<GoBackend.State> states = new ArrayList<>();
            MainApplication.get().registerListener(() -> states.add(MainApplication.getCurrentState().getState()));

            assertTrue(host.waitFor(() -> states.contains(GoBackend.State.CONNECTING), 75000));
            assertTrue(host.waitForState(GoBackend.State.CONNECTED, 30000));
            assertEquals(2, host.server.requests("/unlock"));
        }
    }
}
