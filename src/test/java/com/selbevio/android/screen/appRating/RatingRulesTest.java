/*
 * Drives Home's rating-prompt rules end to end. prompt feeds a startup response with the five rule
 * values to StartupDataFetcher.parseResponse and seeds the start and location counters, the
 * last-shown time and the cancel flag in the shared settings. It then broadcasts
 * CHECK_IF_DISPLAY_RATING and reports whether a visible RatingAppFragment appeared. The single
 * test calls prompt in sequence on one Home, so each case also checks what the previous one wrote
 * back to settings, such as reset counters or a moved timestamp.
 */
package com.selbevio.android.screen.appRating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selbevio.android.CustomSettings;
import com.selbevio.android.MainApplication;
import com.selbevio.android.screen.home.HomeActivity;
import com.selbevio.android.tasks.StartupDataFetcher;
import com.selbevio.android.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Host;

/** The rules of the rating prompt (BaseActivity.displayRatingIfNecessary). */
@RunWith(RobolectricTestRunner.class)
public class RatingRulesTest {
    /**
     * Seconds in a day, because RATING_DISPLAYED_UNIX_TIME and now() are in Unix seconds; for
     * example, shownDaysAgo 8 stores now() minus 691200.
     */
    private static final long DAY = 24 * 60 * 60;

    private Host host;
    private HomeActivity home;
    /**
     * Fetched once when the test object is built; prompt writes to this same settings object and
     * the assertions read from it.
     */
    private final CustomSettings settings = MainApplication.Companion.getDefaultSharedPreferences();

    /** Sets the rules and the stored state, asks Home to check, and tells whether the rate screen opened. */
    private boolean prompt(int days, int runs, int changes, int spamDays, int resetDays,
                           int startups, int locationChanges, long shownDaysAgo, boolean cancelled) throws Exception {
        // The user block holds only empty strings and servers is empty, because only the startup
        // values matter here; a days value of -1 goes into the JSON as a plain negative number,
        // which the first case uses for no interval set.
        StartupDataFetcher.parseResponse("{\"user\":{\"city_name\":\"\",\"country_code\":\"\",\"country_name\":\"\","
                + "\"region_name\":\"\",\"ip_address\":\"\"},\"servers\":{},\"startup\":{"
                + "\"displayNotOftenThanDays\":" + days + ",\"showAfterRunNumber\":" + runs
                + ",\"showAfterLocationChangeNumber\":" + changes + ",\"showEveryDayIfDidntFillFeedback\":" + spamDays
                + ",\"resetAllAfterDays\":" + resetDays + "}}");
        settings.putInt(Constants.STARTUP_COUNTER, startups);
        settings.putInt(Constants.LOCATION_CHANGE_COUNTER, locationChanges);
        // A negative shownDaysAgo stores 0, meaning never shown; otherwise the stored time is that
        // many whole days before now.
        settings.putLong(Constants.RATING_DISPLAYED_UNIX_TIME, shownDaysAgo < 0 ? 0 : now() - shownDaysAgo * DAY);
        settings.putBoolean(Constants.DID_CANCEL_RATING, cancelled);
        LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent(Constants.CHECK_IF_DISPLAY_RATING));
        // Pumps twice before the lookup, so that work queued while the first pump runs can also
        // run before the rate screen is searched for.
        host.pump();
        host.pump();
        Fragment rate = home.getSupportFragmentManager().findFragmentByTag("RatingAppFragment");
        // A fragment that is found but not visible counts as not shown.
        boolean shown = rate != null && rate.isVisible();
        if (shown) {
            // Closing the prompt with back returns to Home, so the next call does not find the
            // screen left over from this one.
            home.onBackPressed();
            host.pump();
        }
        return shown;
    }

    private static long now() {
        // Unix seconds, to match the stored display time.
        return System.currentTimeMillis() / 1000;
    }

    @Test
    public void promptFollowsIntervalCountersCancelRepeatAndReset() throws Exception {
        // One Host and one Home serve every case below, in this order.
        try (Host started = Host.start()) {
            host = started;
            home = host.openHome();

            // no interval set: never, whatever the counters
            assertFalse(prompt(-1, 5, 4, 1, 30, 9, 9, -1, false));
            // within the interval: not again
            assertFalse(prompt(7, 5, 4, 1, 30, 9, 9, 1, false));
            // within the interval after a cancel: again after showEveryDayIfDidntFillFeedback days, one step on
            long shown = now() - 2 * DAY;
            // Shown two days ago and then cancelled, the one-day repeat applies inside the
            // seven-day interval even though both counters are zero.
            assertTrue(prompt(7, 5, 4, 1, 30, 0, 0, 2, true));
            // The stored time moves on by one day from its old value (now minus two days, plus one
            // day), not to now; the delta of 2 seconds allows for the clock ticking between the
            // two now() calls.
            assertEquals(shown + DAY, settings.getLong(Constants.RATING_DISPLAYED_UNIX_TIME, 0), 2);
            assertFalse(settings.getBoolean(Constants.DID_CANCEL_RATING, true));
            // after the interval: enough location changes, and only that counter starts again
            assertTrue(prompt(7, 5, 4, 1, 30, 3, 4, 8, false));
            // Four location changes reach showAfterLocationChangeNumber 4, so only that counter
            // resets and the three starts are kept.
            assertEquals(0, settings.getInteger(Constants.LOCATION_CHANGE_COUNTER, -1));
            assertEquals(3, settings.getInteger(Constants.STARTUP_COUNTER, -1));
            assertEquals(now(), settings.getLong(Constants.RATING_DISPLAYED_UNIX_TIME, 0), 2);
            // after the interval: enough starts
            assertTrue(prompt(7, 5, 4, 1, 30, 5, 1, 8, false));
            // Five starts reach showAfterRunNumber 5, so this time the start counter is the one
            // reset.
            assertEquals(0, settings.getInteger(Constants.STARTUP_COUNTER, -1));
            // after resetAllAfterDays without enough of either: everything starts again, no prompt
            assertFalse(prompt(7, 5, 4, 1, 30, 2, 2, 31, true));
            assertEquals(0, settings.getInteger(Constants.STARTUP_COUNTER, -1));
            assertEquals(0, settings.getInteger(Constants.LOCATION_CHANGE_COUNTER, -1));
            // Zero is the same never-shown value that prompt writes for a negative shownDaysAgo.
            assertEquals(0, settings.getLong(Constants.RATING_DISPLAYED_UNIX_TIME, -1));
            assertFalse(settings.getBoolean(Constants.DID_CANCEL_RATING, true));
        }
    }
}
