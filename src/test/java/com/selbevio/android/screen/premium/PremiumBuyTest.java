/*
 * Opens the buy screen, taps the second offer and checks the flows that PaidStore records as
 * launched. The test waits until a flow is recorded, then waits another half second so that any
 * further launch would also be recorded, and expects exactly the one-year offer. Premium stays
 * false and the menu label stays unchanged because no purchase is made.
 */
package com.selbevio.android.screen.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.PaidStore;
import com.selbevio.android.R;
import com.selbevio.android.payment.Subscriptions;
import com.selbevio.android.screen.home.HomeActivity;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Host;

/** Buying an offer shows its purchase flow; the store ends it without a purchase, so the app stays free. */
@RunWith(RobolectricTestRunner.class)
public class PremiumBuyTest {

    @Test
    public void buyingAnOfferLaunchesItsFlowAndTheAppStaysFree() throws Exception {
        try (Host host = Host.start()) {
            HomeActivity home = host.openHome();
            host.tap(home.findViewById(R.id.itemMenuPremium));
            assertTrue(host.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("PremiumBuyPremiumFragment") != null, 5000));
            ViewGroup offers = home.getSupportFragmentManager().findFragmentByTag("PremiumBuyPremiumFragment").getView()
                    .findViewById(R.id.llOffers);

            // Index 1 is the second offer row, whose flow is expected to be the one-year offer.
            host.tap(offers.getChildAt(1));
            assertTrue(host.waitFor(() -> !PaidStore.flows().isEmpty(), 5000));
            // A condition that is never true makes waitFor simply wait the full 500 ms.
            host.waitFor(() -> false, 500);
            assertEquals(Collections.singletonList("Premium, one year"), PaidStore.flows());
            assertFalse(Subscriptions.getPremium(null));
            // The menu still reading Go Premium shows that Home was not restyled.
            assertEquals("Go Premium", ((TextView) home.findViewById(R.id.itemMenuPremium)).getText().toString());
        }
    }
}
