/*
 * Starts as a returning user who is already connected, records every state passed to the
 * application listener, then taps the root view to disconnect. It waits up to 30 s for DISABLED
 * and then checks the order of states, a single /lock request, the host no longer unlocked, no
 * config left on any of the first eight engine handles, and the switch and off label.
 */
package com.selbevio.android.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.selbevio.android.MainApplication;
import com.selbevio.android.R;
import com.selbevio.android.ReturningUser;
import com.selbevio.android.screen.home.HomeActivity;
import com.selbevio.android.widget.CustomSwitch;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Host;
import stubs.nativelibs.WgGoEngine;

/** Turning the switch off disconnects, turns the tunnel off and locks the server again. */
@RunWith(RobolectricTestRunner.class)
public class DisconnectTest {

    @Test
    public void switchOffDisconnectsTurnsTheTunnelOffAndLocksTheServer() throws Exception {
        try (Host host = Host.start()) {
            HomeActivity home = ReturningUser.openHome(host);
            ReturningUser.connect(host, home);
            // The hostname is captured while still connected, because the lock check afterwards
            // must refer to this server.
            String hostname = MainApplication.getCurrentState().getLastVpnResult().getHostname();
            List<GoBackend.State> states = new ArrayList<>();
            // The listener is registered after connecting, so the list holds only the states
            // produced by the disconnect.
            MainApplication.get().registerListener(() -> states.add(MainApplication.getCurrentState().getState()));

            host.tap(home.findViewById(R.id.flRoot));
            assertTrue(host.waitForState(GoBackend.State.DISABLED, 30000));
            host.pump();

            // Order is compared by the first occurrence of each state in the recorded list.
            assertTrue(states.indexOf(GoBackend.State.DISCONNECTING) < states.indexOf(GoBackend.State.DISABLED));
            assertEquals(1, host.server.requests("/lock"));
            assertFalse(host.server.isUnlocked(hostname));
            // Handles 0 to 7 are scanned, and a null config means no tunnel is set on that handle.
            for (int handle = 0; handle < 8; handle++) {
                assertNull(WgGoEngine.wgGetConfig(handle));
            }
            assertFalse(((CustomSwitch) home.findViewById(R.id.btnSwitcher)).isChecked());
            assertEquals(View.VISIBLE, home.findViewById(R.id.tvStatusOff).getVisibility());
        }
    }
}
