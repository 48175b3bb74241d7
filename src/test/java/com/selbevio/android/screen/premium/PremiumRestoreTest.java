/*
 * Opens the buy screen through the Premium menu and taps Restore. It waits up to five seconds for
 * tvRestoreResult to get any text, then checks that the text is the nothing-to-restore message.
 * Waiting for non-empty text rather than for that exact message makes a wrong message fail the
 * equality check instead of showing up as a timeout.
 */
package com.selbevio.android.screen.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.selbevio.android.R;
import com.selbevio.android.screen.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Host;

/** Restore goes through the service and the GUI shows its result: nothing to restore while unpaid. */
@RunWith(RobolectricTestRunner.class)
public class PremiumRestoreTest {

    @Test
    public void restoreWhileUnpaidSaysThereIsNothingToRestore() throws Exception {
        try (Host host = Host.start()) {
            HomeActivity home = host.openHome();
            host.tap(home.findViewById(R.id.itemMenuPremium));
            assertTrue(host.waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("PremiumBuyPremiumFragment") != null, 5000));
            View buy = home.getSupportFragmentManager().findFragmentByTag("PremiumBuyPremiumFragment").getView();

            host.tap(buy.findViewById(R.id.btnRestore));
            TextView result = buy.findViewById(R.id.tvRestoreResult);
            // The result view is fetched once; the lambda reads its text again on each poll.
            assertTrue(host.waitFor(() -> result.getText().length() > 0, 5000));
            assertEquals("There is no purchase to restore.", result.getText().toString());
        }
    }
}
