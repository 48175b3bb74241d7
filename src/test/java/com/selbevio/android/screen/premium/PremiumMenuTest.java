/*
 * Walks the Premium menu through three values of vpn_subscriptions in GoBackend.startupParameters.
 * An unknown product gives an error toast and no buy screen, no entry gives neither a toast nor a
 * screen, and two known products give a buy screen with one offer row each. Back then closes the
 * buy screen and a double tap on the promotion reopens it. The parameters stay changed for the
 * later steps of the same test, so the order of the steps matters.
 */
package com.selbevio.android.screen.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selbevio.android.R;
import com.selbevio.android.backend.GoBackend;
import com.selbevio.android.screen.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.host.Host;

/** Menu, Premium opens the buy screen with the store's offers; so does a double tap on the promotion. */
@RunWith(RobolectricTestRunner.class)
public class PremiumMenuTest {

    private static View buyScreen(HomeActivity home) {
        PremiumBuyPremiumFragment buy = (PremiumBuyPremiumFragment) home.getSupportFragmentManager()
                .findFragmentByTag("PremiumBuyPremiumFragment");
        // Returns null for a missing fragment and for a hidden one, so a buy fragment still held
        // by the manager but not visible counts as closed.
        return buy == null || !buy.isVisible() ? null : buy.getView();
    }

    private static void doubleTap(View view) {
        // All four events share one uptime base and the point (10, 10): a 50 ms press, a 100 ms
        // gap, then a second 50 ms press, so the second press starts 150 ms after the first.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void premiumOpensTheOffersOfTheConfiguredProducts() throws Exception {
        try (Host host = Host.start()) {
            HomeActivity home = host.openHome();
            assertEquals("Download speed up to 2 Mbits\nUpload speed up to 500 kbits",
                    ((TextView) home.findViewById(R.id.promotional_text2_main_view)).getText().toString());

            // An entry looks like a product id and its type joined by a hyphen, and entries are
            // separated by commas, as the two-product value further down shows.
            GoBackend.startupParameters.put("vpn_subscriptions", "unknown_product-SUBS");
            host.tap(home.findViewById(R.id.itemMenuPremium));
            host.waitFor(() -> ShadowToast.getLatestToast() != null, 5000);
            assertEquals("Cannot fetch the subscriptions from the store.", ShadowToast.getTextOfLatestToast());
            assertNull(buyScreen(home));
            assertTrue(home.findViewById(R.id.btnSwitcher).isShown());

            ShadowToast.reset();
            GoBackend.startupParameters.remove("vpn_subscriptions");
            host.tap(home.findViewById(R.id.itemMenuPremium));
            // Waiting a full second on a condition that is never true gives a late toast or screen
            // time to appear before the two null checks.
            host.waitFor(() -> false, 1000);
            assertNull(ShadowToast.getLatestToast());
            assertNull(buyScreen(home));

            GoBackend.startupParameters.put("vpn_subscriptions", "selbevio_premium_1m-SUBS,selbevio_premium_1y-SUBS");
            host.tap(home.findViewById(R.id.itemMenuPremium));
            assertTrue(host.waitFor(() -> buyScreen(home) != null, 5000));
            assertEquals("Premium", ((TextView) home.findViewById(R.id.tvTitleHeader)).getText().toString());
            ViewGroup offers = buyScreen(home).findViewById(R.id.llOffers);
            // Two configured products give two rows, in the order they are listed: the one-month
            // product first, then the one-year product.
            assertEquals(2, offers.getChildCount());
            assertEquals("Premium, one month\n$4.99 per month", ((TextView) offers.getChildAt(0)).getText().toString());
            assertEquals("Premium, one year\n$39.99 per year", ((TextView) offers.getChildAt(1)).getText().toString());

            home.onBackPressed();
            host.pump();
            assertNull(buyScreen(home));
            // The double tap is sent after back has closed the buy screen, so a buy screen that
            // reappears can only come from the gesture.
            doubleTap(home.findViewById(R.id.constraintLayoutPromotional));
            assertTrue(host.waitFor(() -> buyScreen(home) != null, 5000));
            // The hidden switch shows that the buy screen took the main screen's place.
            assertFalse(home.findViewById(R.id.btnSwitcher).isShown());
        }
    }
}
