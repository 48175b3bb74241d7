/*
 * Fills the about screen with a three-line address, the app version name followed by its version
 * code in parentheses, the build date, a scrollable license text from cached startup values, and a
 * tappable website link. All of this is set once in initialize, and nothing is observed.
 */
package com.selbevio.android.screen.about;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.lifecycle.ViewModelProvider;

import com.selbevio.android.R;
import com.selbevio.android.backend.GoBackend;
import com.selbevio.android.base.BaseFragment;
import com.selbevio.android.screen.home.HomeViewModel;
import com.selbevio.android.utils.Utils;

public class AboutFragment extends BaseFragment<HomeViewModel> {
    private AppCompatTextView version;

    private AppCompatTextView date;

    private TextView license;

    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_about;
    }

    @Override
    protected void initialize() {
        rootView.findViewById(R.id.btnBack).setOnClickListener(v -> getActivity().onBackPressed());
        // These three views are looked up in the activity's view hierarchy, not in rootView, so
        // they resolve only while this fragment's layout is attached there.
        version = getActivity().findViewById(R.id.tvAppVersion);
        date = getActivity().findViewById(R.id.tvReleaseTime);
        license = getActivity().findViewById(R.id.license);

        {
            AppCompatTextView view = rootView.findViewById(R.id.tvAddress);
            String addressText = getString(R.string.txt_address) + "\n"
                    + getString(R.string.txt_address1) + "\n"
                    + getString(R.string.txt_address2);
            view.setText(addressText);
        }

        // The array is read by position: index 0 is the version name, 1 the build date and 2 the
        // version code. The casts below throw ClassCastException if that order differs.
        Object[] versionInfo = Utils.getVersionStringBuildAndBuildDate();
        String versionName = (String) versionInfo[0];
        String buildDate = (String) versionInfo[1];
        Integer versionCode = (Integer) versionInfo[2];

        // For version code 45 this yields " (45)"; a null code would throw on intValue.
        String versionCodeString = " (" + String.valueOf(versionCode.intValue()) + ")";

        // Set version name
        version.setText((version.getText().toString() + versionName + versionCodeString));
        // Like the version line, the build date is appended to the label text the layout already
        // holds, which serves as its prefix.
        date.setText(date.getText().toString() + buildDate);
        {
            TextView websiteView = getActivity().findViewById(R.id.tvWebsite);
            // The website view may be absent from the layout; LinkMovementMethod makes its links
            // tappable.
            if (websiteView != null) {
                websiteView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
        // Scrolling lets a long license move inside its fixed-size view; an empty string is shown
        // if no license was cached.
        license.setMovementMethod(new ScrollingMovementMethod());
        license.setText(GoBackend.getValueStartup("license_cached", ""));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSubscribeObserver() {

    }

    @Override
    public HomeViewModel getViewModel() {
        return new ViewModelProvider(this).get(HomeViewModel.class);
    }
}
