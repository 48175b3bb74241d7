/*
 * Sets the startup counter to 4 before opening home, so this start is the fifth. The rating
 * fragment must then be shown, the counter reset to 0 and the display time stored.
 */
package com.selbevio.android.screen.appRating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.selbevio.android.CustomSettings;
import com.selbevio.android.MainApplication;
import com.selbevio.android.screen.home.HomeActivity;
import com.selbevio.android.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Host;

/** The start that reaches showAfterRunNumber (5 in the data file) opens the rate screen. */
@RunWith(RobolectricTestRunner.class)
public class RatingPromptTest {

    @Test
    public void fifthStartOpensTheRateScreen() throws Exception {
        try (Host host = Host.start()) {
            CustomSettings settings = MainApplication.Companion.getDefaultSharedPreferences();
            // The start that follows counts 4 up to 5, reaching the threshold.
            settings.putInt(Constants.STARTUP_COUNTER, 4);
            HomeActivity home = host.openHome();
            host.pump();
            View rate = home.getSupportFragmentManager().findFragmentByTag("RatingAppFragment").getView();
            assertTrue(rate.isShown());
            // The default of -1 tells a missing counter apart from one that was reset to 0.
            assertEquals(0, settings.getInteger(Constants.STARTUP_COUNTER, -1));
            // A stored display time greater than 0 shows that the prompt recorded when it
            // appeared.
            assertTrue(settings.getLong(Constants.RATING_DISPLAYED_UNIX_TIME, 0) > 0);
        }
    }
}
