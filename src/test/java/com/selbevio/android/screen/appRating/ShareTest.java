/*
 * Checks which address the share button opens. By default it is the store address. Once activity
 * checks are on and only a browser that handles https view intents is registered, it is the web
 * address. share switches Home to the share screen and taps its button. It then checks that Home's
 * main switch is back on screen and returns the newest intent recorded in host.outside.
 */
package com.selbevio.android.screen.appRating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.selbevio.android.R;
import com.selbevio.android.screen.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.host.Host;

/** Share opens the store page, or the web page when no store app answers. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    private static Intent share(Host host, HomeActivity home) throws Exception {
        home.switchFragment(HomeActivity.FRAG_SHARE);
        host.pump();
        host.tap(home.getSupportFragmentManager().findFragmentByTag("ShareAppFragment").getView().findViewById(R.id.btnShare));
        assertTrue(home.findViewById(R.id.btnSwitcher).isShown());
        // Only the last entry is returned, because intents from earlier taps stay in the list.
        return host.outside.get(host.outside.size() - 1);
    }

    @Test
    public void shareOpensTheStorePageOrTheWebFallback() throws Exception {
        try (Host host = Host.start()) {
            HomeActivity home = host.openHome();
            assertEquals("market://details?id=com.selbevio.android", share(host, home).getDataString());

            // a device with a browser and no store app
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
            ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
            IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
            // CATEGORY_DEFAULT is needed for this filter to match an implicit startActivity
            // intent.
            web.addCategory(Intent.CATEGORY_DEFAULT);
            web.addDataScheme("https");
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, web);
            assertEquals("https://api.vpn-service.example/android_event.php?event=add_rating&id=com.selbevio.android",
                    share(host, home).getDataString());
        }
    }
}
