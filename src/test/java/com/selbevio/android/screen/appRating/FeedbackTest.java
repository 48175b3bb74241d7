/*
 * Opens the feedback screen directly and submits empty and whitespace-only text, expecting a toast
 * each time and no upload. It then submits real text and waits until one rating has been uploaded
 * and the switch is shown again, meaning the main screen is back.
 */
package com.selbevio.android.screen.appRating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.selbevio.android.R;
import com.selbevio.android.screen.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.host.Host;

/** Blank feedback is refused with a toast; text is uploaded, thanked for, and Home returns to main. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    @Test
    public void blankFeedbackIsRefusedAndTextIsUploaded() throws Exception {
        try (Host host = Host.start()) {
            HomeActivity home = host.openHome();
            home.switchFragment(HomeActivity.FRAG_FEEDBACK);
            host.pump();
            // The fragment is looked up by its tag, and its view holds both the text box and the
            // submit button.
            View screen = home.getSupportFragmentManager().findFragmentByTag("FeedbackAppFragment").getView();
            EditText text = screen.findViewById(R.id.edtFeedback);

            // Whitespace-only text must be refused in the same way as empty text.
            for (String blank : new String[] {"", "   "}) {
                text.setText(blank);
                host.tap(screen.findViewById(R.id.btnSubmit));
                assertEquals("Please leave a comment.", ShadowToast.getTextOfLatestToast());
            }
            // A half-second wait lets any upload started by the blank submits arrive before the
            // check that none was made.
            host.waitFor(() -> false, 500);
            assertTrue(host.server.ratings().isEmpty());

            text.setText("Faster servers, please");
            host.tap(screen.findViewById(R.id.btnSubmit));
            // Waits up to 5 s for both the upload and the return to the main screen, which shows
            // as a visible switch.
            assertTrue(host.waitFor(() -> host.server.ratings().size() == 1 && home.findViewById(R.id.btnSwitcher).isShown(), 5000));
            assertEquals("feedback", host.server.ratings().get(0).get("type"));
            assertEquals("Faster servers, please", host.server.ratings().get(0).get("feedback"));
            assertEquals("Thanks for your feedback.", ShadowToast.getTextOfLatestToast());
        }
    }
}
