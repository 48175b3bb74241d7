/*
 * Opens Support from the menu and checks the header and body text. It then taps the support
 * button, which must both return Home to the main screen and leave a view intent for the support
 * page as the newest entry in host.outside.
 */
package com.selbevio.android.screen.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.selbevio.android.R;
import com.selbevio.android.screen.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Host;

/** Menu, Support. */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {

    @Test
    public void supportShowsItsTextAndItsButtonGoesBackAndOpensTheSupportPage() throws Exception {
        try (Host host = Host.start()) {
            HomeActivity home = host.openHome();
            host.tap(home.findViewById(R.id.itemMenuSupport));
            assertEquals(View.VISIBLE, home.findViewById(R.id.tvTitleHeader).getVisibility());
            assertEquals("Support", ((TextView) home.findViewById(R.id.tvTitleHeader)).getText().toString());
            assertEquals("Do you have a question or a problem with the app?\n\nOur support team will gladly help you.",
                    ((TextView) home.findViewById(R.id.tvContent)).getText().toString());

            host.tap(home.findViewById(R.id.btnSupport));
            // The logo visible and the title hidden show that the button returned to the main
            // screen.
            assertEquals(View.VISIBLE, home.findViewById(R.id.ivHeaderLogo).getVisibility());
            assertEquals(View.INVISIBLE, home.findViewById(R.id.tvTitleHeader).getVisibility());
            // The newest recorded intent is the one from this tap, because earlier ones stay in
            // the list.
            Intent page = host.outside.get(host.outside.size() - 1);
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals("https://api.vpn-service.example/android_event.php?event=support", page.getDataString());
            assertTrue(home.findViewById(R.id.btnSwitcher).isShown());
        }
    }
}
