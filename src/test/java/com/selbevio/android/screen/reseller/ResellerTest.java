/*
 * Opens Reseller from the menu and checks its title and text. It then taps the reseller button and
 * checks that Home is back on the main header and that the newest intent in host.outside views the
 * reseller page.
 */
package com.selbevio.android.screen.reseller;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.selbevio.android.R;
import com.selbevio.android.screen.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Host;

/** Menu, Reseller. */
@RunWith(RobolectricTestRunner.class)
public class ResellerTest {

    @Test
    public void resellerShowsItsTextAndLink() throws Exception {
        try (Host host = Host.start()) {
            HomeActivity home = host.openHome();
            host.tap(home.findViewById(R.id.itemMenuReseller));
            assertEquals("Reseller", ((TextView) home.findViewById(R.id.tvTitleHeader)).getText().toString());
            View screen = home.getSupportFragmentManager().findFragmentByTag("ResellerFragment").getView();
            assertEquals("Would you like to resell our VPN? Find out about our reseller programme.",
                    ((TextView) screen.findViewById(R.id.tvContent)).getText().toString());

            host.tap(screen.findViewById(R.id.btnReseller));
            // The logo showing again means the button also returned Home to the main screen,
            // besides opening the page.
            assertEquals(View.VISIBLE, home.findViewById(R.id.ivHeaderLogo).getVisibility());
            // Only the newest recorded intent is checked, because earlier ones stay in the list.
            Intent page = host.outside.get(host.outside.size() - 1);
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals("https://api.vpn-service.example/android_event.php?event=reseller", page.getDataString());
        }
    }
}
