/*
 * Opens Home, records every state the application reports, connects, and checks the recorded
 * sequence and the switch; then it adds a purchase through PaidStore and waits for the
 * premium-changed local broadcast before reading the premium details.
 */
package com.selbevio.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.PaidStore;
import com.selbevio.android.MainApplication;
import com.selbevio.android.R;
import com.selbevio.android.ReturningUser;
import com.selbevio.android.backend.GoBackend;
import com.selbevio.android.payment.Subscriptions;
import com.selbevio.android.screen.home.HomeActivity;
import com.selbevio.android.widget.CustomSwitch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Host;

/** With the GUI bound, the service's states and premium reach the GUI through GuiService. */
@RunWith(RobolectricTestRunner.class)
public class GuiDeliveryTest {

    @Test
    public void boundGuiGetsEveryStateAndThePremiumChange() throws Exception {
        try (Host host = Host.start()) {
            HomeActivity home = ReturningUser.openHome(host);
            List<GoBackend.State> states = new ArrayList<>();
            MainApplication.get().registerListener(() -> states.add(MainApplication.getCurrentState().getState()));

            ReturningUser.connect(host, home);
            host.pump();
            // The list is compared exactly, so a missing, extra or reordered state fails the test.
            assertEquals(Arrays.asList(GoBackend.State.DISABLED, GoBackend.State.CONNECTING,
                    GoBackend.State.CONNECTING_CANCEL, GoBackend.State.CONNECTED), states);
            assertTrue(((CustomSwitch) home.findViewById(R.id.btnSwitcher)).isChecked());
            // Host.started holds only app activity intents that the host launched, so this checks
            // that none carries STATE_CHANGED, the route GuiReceiverTest expects when the GUI is
            // unbound.
            assertTrue(host.started.stream().noneMatch(intent -> GuiReceiver.STATE_CHANGED.equals(intent.getAction())));

            List<Intent> premiumChanged = new ArrayList<>();
            // Registered before the purchase so that the broadcast cannot be missed; the action
            // string must match exactly.
            LocalBroadcastManager.getInstance(home).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    premiumChanged.add(intent);
                }
            }, new IntentFilter("com.selbevio.android.PREMIUM_CHANGED"));
            PaidStore.buy("selbevio_premium_1m", 1767225600000L);
            GoBackend.subscriptions.recoverPurchases();
            // The wait pumps the main looper, since the stub client delivers its answers through
            // posts to the main thread.
            assertTrue(host.waitFor(() -> !premiumChanged.isEmpty(), 10000));
            Map<String, String> info = new HashMap<>();
            // getPremium fills the map as well as returning the flag; purchased_date must be among
            // the entries it writes.
            assertTrue(Subscriptions.getPremium(info));
            assertNotNull(info.get("purchased_date"));
        }
    }
}
