/*
 * Rates through the rating fragment and follows where each rating leads. rate opens the fragment,
 * sets the stars and taps submit. Four stars must upload and open the share screen, and three must
 * upload and open feedback. The rating screen's back button then stores the cancel flag and
 * returns to the main view.
 */
package com.selbevio.android.screen.appRating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.RatingBar;

import com.selbevio.android.MainApplication;
import com.selbevio.android.R;
import com.selbevio.android.screen.home.HomeActivity;
import com.selbevio.android.utils.Constants;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Host;

/** Stars are uploaded, then enough stars lead to the share screen, fewer to the feedback screen; back records the cancel. */
@RunWith(RobolectricTestRunner.class)
public class RateTest {

    /**
     * A fragment counts as shown only when it is found by its tag and is visible; a fragment that
     * is found but hidden gives false.
     */
    private static boolean shown(HomeActivity home, String screen) {
        return home.getSupportFragmentManager().findFragmentByTag(screen) != null
                && home.getSupportFragmentManager().findFragmentByTag(screen).isVisible();
    }

    private static void rate(Host host, HomeActivity home, int stars) throws Exception {
        home.switchFragment(HomeActivity.FRAG_RATING);
        host.pump();
        ((RatingBar) home.findViewById(R.id.ratingBar)).setRating(stars);
        // Submit is looked up inside the rating fragment's own view, since another screen's button
        // may use the same id.
        host.tap(home.getSupportFragmentManager().findFragmentByTag("RatingAppFragment").getView().findViewById(R.id.btnSubmit));
    }

    @Test
    public void starsAreUploadedAndLeadToShareOrFeedback() throws Exception {
        try (Host host = Host.start()) {
            HomeActivity home = host.openHome();
            String userId = MainApplication.Companion.getDefaultSharedPreferences().getString(Constants.RANDOM_USER_ID, null);

            rate(host, home, 4);
            // Four stars must open share, and the upload is checked in the same wait because it
            // may arrive after the screen changes.
            assertTrue(host.waitFor(() -> shown(home, "ShareAppFragment") && host.server.ratings().size() == 1, 5000));
            Map<String, String> upload = host.server.ratings().get(0);
            assertEquals("star", upload.get("type"));
            assertEquals("4", upload.get("number"));
            // The random user id is sent both as user_uuid and as email.
            assertEquals(userId, upload.get("user_uuid"));
            assertEquals(userId, upload.get("email"));

            home.onBackPressed();
            rate(host, home, 3);
            // Three stars open feedback instead, so the line between the two screens lies between
            // 3 and 4 stars.
            assertTrue(host.waitFor(() -> shown(home, "FeedbackAppFragment") && host.server.ratings().size() == 2, 5000));
            assertEquals("3", host.server.ratings().get(1).get("number"));

            home.onBackPressed();
            home.switchFragment(HomeActivity.FRAG_RATING);
            host.pump();
            // Tapping the screen's back button must store DID_CANCEL_RATING and bring back the
            // main view with the switch.
            host.tap(home.getSupportFragmentManager().findFragmentByTag("RatingAppFragment").getView().findViewById(R.id.btnBack));
            assertTrue(MainApplication.Companion.getDefaultSharedPreferences().getBoolean(Constants.DID_CANCEL_RATING, false));
            assertTrue(home.findViewById(R.id.btnSwitcher).isShown());
        }
    }
}
