package stubs.host;

import android.widget.TextView;

import com.selbevio.android.R;
import com.selbevio.android.data.CountryCityElement;
import com.selbevio.android.screen.home.HomeActivity;
import com.selbevio.android.tasks.LocationInfo;
import com.selbevio.android.tasks.StartupDataFetcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): starts the app from its launcher activity in the host with the
 * stand-ins, waits until Home shows and prints what Home shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        try (Host host = Host.start()) {
            HomeActivity home = host.openHome();
            StringBuilder out = new StringBuilder("\nSelbevio VPN, Home screen\n");
            out.append("  status: ").append(text(home, R.id.tvStatusOn).isShown() ? text(home, R.id.tvStatusOn).getText()
                    : text(home, R.id.tvStatusOff).getText()).append('\n');
            out.append("  location: ").append(text(home, R.id.tvCountry).getText()).append(", ")
                    .append(text(home, R.id.tvCity).getText()).append('\n');
            out.append("  location choices:\n");
            for (CountryCityElement country : StartupDataFetcher.locationList.countryCityList) {
                out.append("    ").append(country.getCountryFull()).append(':');
                for (LocationInfo region : country.locations) {
                    out.append(' ').append(region.getRegionName()).append(';');
                }
                out.append('\n');
            }
            System.out.println(out);
        }
    }

    private static TextView text(HomeActivity home, int id) {
        return home.findViewById(id);
    }
}
