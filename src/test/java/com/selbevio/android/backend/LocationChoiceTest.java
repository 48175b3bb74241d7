/*
 * Picks countries and regions through the spinner dialogs, then checks both the stored settings
 * and the connection that follows. The two pick helpers open a spinner and click the matching list
 * row. The first test takes a returning user from United States to Texas to Germany and checks
 * that a new country resets the region to Any region. The second test checks that a pick lands in
 * the dialog it was made in, even after another spinner has opened.
 */
package com.selbevio.android.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import com.selbevio.android.CustomSettings;
import com.selbevio.android.MainApplication;
import com.selbevio.android.R;
import com.selbevio.android.ReturningUser;
import com.selbevio.android.screen.home.HomeActivity;
import com.selbevio.android.tasks.VPNRequestResult;
import com.selbevio.android.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.Host;

/** A country, then a region, picked in the spinners is stored and connected to. */
@RunWith(RobolectricTestRunner.class)
public class LocationChoiceTest {

    /**
     * Taps a spinner view, then picks in the dialog it opened, which is taken as the latest
     * dialog.
     */
    private static void pick(Host host, HomeActivity home, int spinner, String choice) throws Exception {
        host.tap(home.findViewById(spinner));
        pick(host, ShadowDialog.getLatestDialog(), choice);
    }

    /**
     * Clicks every row whose adapter item equals the choice, then pumps; a choice that is not in
     * the list clicks nothing and raises no error.
     */
    private static void pick(Host host, Dialog spinner, String choice) throws Exception {
        ListView list = spinner.findViewById(R.id.listview_spinner);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).equals(choice)) {
                // The clicked view is passed as null, and both position and id are the row index.
                list.performItemClick(null, i, i);
            }
        }
        host.pump();
    }

    /**
     * True only while CONNECTED and the last result names exactly the given country and region.
     */
    private static boolean connectedTo(String country, String region) {
        VPNRequestResult server = MainApplication.getCurrentState().getLastVpnResult();
        return MainApplication.getCurrentState().getState() == GoBackend.State.CONNECTED
                && server.getCountryName().equals(country) && server.getRegionName().equals(region);
    }

    @Test
    public void pickedCountryAndRegionAreStoredCountedAndConnected() throws Exception {
        try (Host host = Host.start()) {
            HomeActivity home = ReturningUser.openHome(host);
            CustomSettings settings = MainApplication.Companion.getDefaultSharedPreferences();

            pick(host, home, R.id.selectCountry, "United States");
            assertEquals("United States", settings.getString(Constants.SELECTED_COUNTRY_ID, null));
            assertEquals("Any region", settings.getString(Constants.SELECTED_REGION_ID, null));
            // With Any region stored, the connection is expected to reach New York.
            assertTrue(host.waitFor(() -> connectedTo("United States", "New York"), 30000));
            // the pick counts once, and once more as the connection it starts
            assertEquals(2, settings.getInteger(Constants.LOCATION_CHANGE_COUNTER, 0));

            // A region pick keeps the stored country and leads to a connection in the new region.
            pick(host, home, R.id.selectCity, "Texas");
            assertEquals("Texas", settings.getString(Constants.SELECTED_REGION_ID, null));
            assertTrue(host.waitFor(() -> connectedTo("United States", "Texas"), 30000));

            // A new country resets the stored region to Any region, which this time is expected to
            // reach Hesse.
            pick(host, home, R.id.selectCountry, "Germany");
            assertEquals("Any region", settings.getString(Constants.SELECTED_REGION_ID, null));
            assertTrue(host.waitFor(() -> connectedTo("Germany", "Hesse"), 30000));
            host.pump();
            assertEquals("Germany", ((TextView) home.findViewById(R.id.tvCountry)).getText().toString());
        }
    }

    @Test
    public void aPickGoesToTheSpinnerItWasMadeIn() throws Exception {
        try (Host host = Host.start()) {
            HomeActivity home = host.openHome();
            // Both spinners are opened before picking, so the pick goes to the countries dialog
            // even though the cities dialog is now the latest one.
            host.tap(home.findViewById(R.id.selectCountry));
            Dialog countries = ShadowDialog.getLatestDialog();
            host.tap(home.findViewById(R.id.selectCity));

            pick(host, countries, "United States");
            CustomSettings settings = MainApplication.Companion.getDefaultSharedPreferences();
            assertEquals("United States", settings.getString(Constants.SELECTED_COUNTRY_ID, null));
            // The region resets here as well, as it does for every country pick.
            assertEquals("Any region", settings.getString(Constants.SELECTED_REGION_ID, null));
        }
    }
}
