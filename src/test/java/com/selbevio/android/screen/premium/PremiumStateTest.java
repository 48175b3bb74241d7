/*
 * Records a one-month purchase in PaidStore, taps Restore on the buy screen and waits for the
 * member fragment. It then checks each place that Home changes for premium: the menu label, the
 * header title, the member-since text, the start container's background colour, the locked and
 * unlocked icons, and the three promotion texts, which are all gone. The purchase is recorded
 * after the buy screen is open, so the Restore tap is what carries it into the app.
 */
package com.selbevio.android.screen.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.PaidStore;
import com.selbevio.android.R;
import com.selbevio.android.screen.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Host;

/** A purchase that becomes premium in the service restyles Home and turns the buy screen into the member screen. */
@RunWith(RobolectricTestRunner.class)
public class PremiumStateTest {

    @Test
    public void premiumRestylesHomeAndShowsTheMemberScreen() throws Exception {
        try (Host host = Host.start()) {
            HomeActivity home = host.openHome();
            host.tap(home.findViewById(R.id.itemMenuPremium));
            assertTrue(host.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("PremiumBuyPremiumFragment") != null, 5000));
            View buy = home.getSupportFragmentManager().findFragmentByTag("PremiumBuyPremiumFragment").getView();

            // The second argument is the purchase time, which the member screen's since text is
            // later checked against.
            PaidStore.buy("selbevio_premium_1m", 1767225600000L);
            host.tap(buy.findViewById(R.id.btnRestore));
            assertTrue(host.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("PremiumMemberFragment") != null, 5000));
            // One more pump after the member fragment appears, so that Home's restyling has run
            // before the checks.
            host.pump();

            assertEquals("Premium member", ((TextView) home.findViewById(R.id.itemMenuPremium)).getText().toString());
            assertEquals("Premium membership", ((TextView) home.findViewById(R.id.tvTitleHeader)).getText().toString());
            String since = ((TextView) home.getSupportFragmentManager().findFragmentByTag("PremiumMemberFragment").getView()
                    .findViewById(R.id.tvPurchaseDate)).getText().toString();
            assertTrue(since, since.startsWith("Premium member since ") && since.contains("2026"));
            assertEquals(0xFFFFF4D6, ((ColorDrawable) home.findViewById(R.id.startVPNContainer).getBackground()).getColor());
            // getCreatedFromResId gives the drawable resource that the image view was set from.
            assertEquals(R.drawable.ic_locked_premium, shadowOf(((ImageView) home.findViewById(R.id.ivProtected)).getDrawable()).getCreatedFromResId());
            assertEquals(R.drawable.ic_unlocked_premium, shadowOf(((ImageView) home.findViewById(R.id.ivUnProtected)).getDrawable()).getCreatedFromResId());
            // All three promotion lines must be gone for a premium member.
            for (int promotion : new int[] {R.id.promotional_text_main_view, R.id.promotional_text2_main_view, R.id.promotional_text3_main_view}) {
                assertEquals(View.GONE, home.findViewById(promotion).getVisibility());
            }
        }
    }
}
