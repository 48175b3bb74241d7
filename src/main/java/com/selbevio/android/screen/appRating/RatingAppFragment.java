/*
 * Asks the user for a star rating. Submit only triggers the view model. When its hasRatingApp
 * signal fires, the observer reads the stars and saves them for the feedback screen. It then posts
 * them through RatingUploadTask and routes to the share or feedback screen by a threshold from
 * startup data. Back marks the rating prompt as cancelled.
 */
package com.selbevio.android.screen.appRating;

import android.widget.Toast;

import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.lifecycle.ViewModelProvider;

import com.selbevio.android.MainApplication;
import com.selbevio.android.R;
import com.selbevio.android.backend.GoBackend;
import com.selbevio.android.base.BaseActivity;
import com.selbevio.android.base.BaseFragment;
import com.selbevio.android.screen.home.HomeActivity;
import com.selbevio.android.screen.home.HomeViewModel;
import com.selbevio.android.tasks.StartupDataFetcher;
import com.selbevio.android.utils.Utils;

public class RatingAppFragment extends BaseFragment<HomeViewModel> {

    private AppCompatRatingBar ratingBar;
    /**
     * Set only in getViewModel, which must run before the submit handler and onSubscribeObserver
     * use it.
     */
    private HomeViewModel viewModel;

    public static RatingAppFragment newInstance() {
        return new RatingAppFragment();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_rate_app;
    }

    @Override
    protected void initialize() {
        ratingBar = rootView.findViewById(R.id.ratingBar);

        String titleText = getString(R.string.txt_how_do_you_like_ntuxler_vpn) + "\n"
                + getString(R.string.txt_how_do_you_like_ntuxler_vpn1);
        AppCompatTextView view = rootView.findViewById(R.id.tvTitle);
        view.setText(titleText);

        rootView.findViewById(R.id.btnSubmit).setOnClickListener(v -> {
            // The rating is not read here; the observer reads it when the view model signals, so
            // the bar's value at that moment is what gets sent.
            viewModel.doRatingApp();
        });
        rootView.findViewById(R.id.btnBack).setOnClickListener(v -> {
            onCancelButton();
        });

    }

    @Override
    protected void onSubscribeObserver() {
        viewModel.hasRatingApp.observe(this, aBoolean -> {
            // The cast truncates a fractional rating, so 3.5 stars becomes 3.
            int stars = (int) ratingBar.getRating();
            // Stored on BaseActivity so FeedbackAppFragment can read it back through getLastStars.
            BaseActivity.setLastRatingStars(stars);
            Toast.makeText(requireContext(), getResources().getString(R.string.thanks_for_rating), Toast.LENGTH_SHORT).show();

            String randomUserId = MainApplication.Companion.getDefaultSharedPreferences().getString("com.selbevio.android.RANDOM_USER_ID", null);
            if (randomUserId == null) {
                GoBackend.Log("RatingAppFragment", "RANDOM_USER_ID==null");
                randomUserId = "";
            }

            String email = Utils.getUsername();
            // Without a real account name, the random identifier replaces the email, matching the
            // feedback upload.
            if (email.equals(Utils.getDefaultUsername())) {
                email = randomUserId;
            }
            String postData = "type=star" + "&email=" + Utils.encodeValue(email) + "&number=" + Utils.encodeValue(String.valueOf(stars)) + "&" + "user_uuid=" + Utils.encodeValue(randomUserId) + "&" + "local_helper_app_id=" + Utils.encodeValue(String.valueOf(BaseActivity.getLocalHelperSessionId()));

            // The upload runs on its own thread, and the navigation below does not wait for it.
            new Thread(new RatingUploadTask(postData)).start();
            // The threshold comes from startup data and defaults to "5". A non-numeric value
            // throws NumberFormatException. For example, with threshold 4, ratings of 4 or 5 go to
            // the share screen and anything lower goes to the feedback screen.
            if (stars >= Integer.parseInt(StartupDataFetcher.getValueStartup("starsMinToGoToStore", "5"))) {
                ((HomeActivity) getActivity()).switchFragment(HomeActivity.FRAG_SHARE);
                // Clearing the bar means a later visit starts at zero stars.
                ratingBar.setRating(0);
            } else {
                ((HomeActivity) getActivity()).switchFragment(HomeActivity.FRAG_FEEDBACK);
                ratingBar.setRating(0);
            }
        });

    }

    @Override
    public HomeViewModel getViewModel() {
        viewModel = new ViewModelProvider(this).get(HomeViewModel.class);
        return viewModel;
    }

    private void onCancelButton() {
        // Same cancel flag as the feedback screen's back button.
        MainApplication.Companion.getDefaultSharedPreferences().putBoolean("com.selbevio.android.DID_CANCEL_RATING", true);
        getActivity().onBackPressed();
    }
}
