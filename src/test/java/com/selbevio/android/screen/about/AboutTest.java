/*
 * Opens About from the home menu, then checks the header, the version text, a build date in
 * dd/dd/dddd form, the address block and the licence text.
 */
package com.selbevio.android.screen.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.selbevio.android.R;
import com.selbevio.android.screen.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Host;

/** Menu, About. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    /**
     * Reads a view's text as a String; the cast fails if the id names a view that is not a
     * TextView.
     */
    private static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutShowsVersionBuildDateAddressAndLicence() throws Exception {
        try (Host host = Host.start()) {
            HomeActivity home = host.openHome();
            host.tap(home.findViewById(R.id.itemMenuAbout));
            assertEquals("About", text(home, R.id.tvTitleHeader));
            assertEquals("Version: 2.0.11 (121)", text(home, R.id.tvAppVersion));
            // The date is matched by pattern because it depends on the build; the actual text is
            // the failure message.
            assertTrue(text(home, R.id.tvReleaseTime), text(home, R.id.tvReleaseTime).matches("Build date: \\d\\d/\\d\\d/\\d{4}"));
            assertEquals("Selbevio VPN\n1 Example Street\n00000 Example City", text(home, R.id.tvAddress));
            assertTrue(text(home, R.id.license).contains("END USER LICENCE AGREEMENT"));
        }
    }
}
