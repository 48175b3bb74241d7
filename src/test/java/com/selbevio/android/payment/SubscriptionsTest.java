/*
 * Checks premium bookkeeping and the reading of the subscription list. setPremiumInternal returns
 * true only when the stored premium state changes, and it refuses premium that comes without info.
 * connectPlayStoreAndFetchThenRun takes vpn_subscriptions from the startup parameters and passes
 * the fetched products to the callback as its second argument.
 */
package com.selbevio.android.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.ProductDetails;
import com.selbevio.android.backend.GoBackend;
import com.selbevio.android.utils.RunnableWithArg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.context.GlobalContext;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionsTest {

    @After
    public void stopKoin() {
        // Stops Koin's global context so the next test starts without one.
        GlobalContext.INSTANCE.stopKoin();
    }

    @Test
    public void premiumNeedsItsDataAndOnlyAChangeCounts() {
        Map<String, String> info = new HashMap<>();
        // Premium without info is refused: the call returns false and getPremium stays false.
        assertFalse(Subscriptions.setPremiumInternal(true, null));
        assertFalse(Subscriptions.getPremium(info));

        // With info, premium is stored and getPremium copies that info into the map it is given.
        assertTrue(Subscriptions.setPremiumInternal(true, Collections.singletonMap("purchased_date", "Jan 1, 2026")));
        assertTrue(Subscriptions.getPremium(info));
        assertEquals("Jan 1, 2026", info.get("purchased_date"));
        // Setting the same value again is not a change and returns false, while turning premium
        // off is a change and returns true.
        assertFalse(Subscriptions.setPremiumInternal(true, Collections.singletonMap("purchased_date", "Jan 1, 2026")));
        assertTrue(Subscriptions.setPremiumInternal(false, null));
    }

    @Test
    public void malformedSubscriptionEntriesAreSkipped() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Of the five comma-separated entries, only the first and the last are expected to reach
        // the callback, in list order.
        GoBackend.startupParameters.put("vpn_subscriptions",
                "selbevio_premium_1y-SUBS,nodash,one-too-SUBS,selbevio_premium_1m-MONTHLY,selbevio_premium_1m-SUBS");
        List<String> offered = new ArrayList<>();
        Subscriptions.connectPlayStoreAndFetchThenRun(new RunnableWithArg() {
            @Override
            public void run() {
                // getArgs()[1] holds the product list; any other index would cast the wrong
                // argument.
                for (Object product : (List<?>) getArgs()[1]) {
                    offered.add(((ProductDetails) product).getName());
                }
            }
        }, activity);
        // Idling the main looper runs the queued store callbacks before the result is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Premium, one year", "Premium, one month"), offered);
    }
}
