/*
 * Checks that each of three menu screens returns to the main screen by four routes, then checks
 * the double-back exit. onMain recognises the main screen by three views together: the header logo
 * visible, the title header invisible and the switch shown. Each screen is opened fresh for each
 * route, so twelve round trips run on one Home before the exit check.
 */
package com.selbevio.android.screen.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.selbevio.android.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import stubs.host.Host;

/** Back, the header logo and the menu buttons return to the main screen; two backs there close Home. */
@RunWith(RobolectricTestRunner.class)
public class BackNavigationTest {

    private static boolean onMain(HomeActivity home) {
        return home.findViewById(R.id.ivHeaderLogo).getVisibility() == View.VISIBLE
                && home.findViewById(R.id.tvTitleHeader).getVisibility() == View.INVISIBLE
                && home.findViewById(R.id.btnSwitcher).isShown();
    }

    @Test
    public void everyScreenReturnsToMainAndTwoBacksWithinTwoSecondsCloseHome() throws Exception {
        try (Host host = Host.start()) {
            HomeActivity home = host.openHome();
            int[] screens = {R.id.itemMenuSupport, R.id.itemMenuAbout, R.id.itemMenuReseller};
            // 0 stands for the back key; the other three are views tapped to go back.
            int[] ways = {0, R.id.ivHeaderLogo, R.id.btnMenu, R.id.btnCloseMenu};
            for (int screen : screens) {
                for (int way : ways) {
                    host.tap(home.findViewById(screen));
                    assertFalse(onMain(home));
                    if (way == 0) {
                        home.onBackPressed();
                        host.pump();
                    } else {
                        host.tap(home.findViewById(way));
                    }
                    assertTrue(onMain(home));
                }
            }

            home.onBackPressed();
            assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
            assertFalse(home.isFinishing());
            // Moving the clock 2.1 seconds lets the first back's two-second window lapse, so the
            // next back only starts a new window and the one after it finishes Home.
            ShadowSystemClock.advanceBy(Duration.ofMillis(2100));
            host.pump();
            home.onBackPressed();
            assertFalse(home.isFinishing());
            home.onBackPressed();
            assertTrue(home.isFinishing());
        }
    }
}
