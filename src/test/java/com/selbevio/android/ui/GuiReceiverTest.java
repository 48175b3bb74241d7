package com.selbevio.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;

import com.selbevio.android.ReturningUser;
import com.selbevio.android.screen.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Host;

/** With no GUI bound, each state change, and the request to quit, starts GuiReceiver. */
@RunWith(RobolectricTestRunner.class)
public class GuiReceiverTest {

    @Test
    public void unboundGuiGetsTheStatesThroughGuiReceiver() throws Exception {
        try (Host host = Host.start()) {
            HomeActivity home = ReturningUser.openHome(host);
            host.vpn.get().onServiceDisconnected(new ComponentName(home, GuiService.class));

            ReturningUser.connect(host, home);
            assertTrue(host.started.stream().filter(intent -> GuiReceiver.STATE_CHANGED.equals(intent.getAction())
                    && intent.getComponent().getClassName().equals(GuiReceiver.class.getName())).count() >= 3);

            // quitting goes the same way: STOP_ALL asks GuiReceiver to quit the app
            ControlWithServiceTest.control(host, VpnProfileControlActivity.STOP_ALL);
            assertEquals(1, host.quitRequests);
        }
    }
}
