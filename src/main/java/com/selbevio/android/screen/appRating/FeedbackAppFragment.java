/*
 * Collects free-text feedback after a rating. Submit checks for non-blank text, posts it with the
 * user's identifier on a background thread, and asks the view model to record the feedback. The
 * view model's hasFeedbackApp signal then thanks the user, returns to the main screen and resets
 * the text box. Back marks the rating prompt as cancelled in shared preferences before leaving.
 */
package com.selbevio.android.screen.appRating;

import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.lifecycle.ViewModelProvider;

import com.selbevio.android.MainApplication;
import com.selbevio.android.R;
import com.selbevio.android.backend.GoBackend;
import com.selbevio.android.base.BaseActivity;
import com.selbevio.android.base.BaseFragment;
import com.selbevio.android.screen.home.HomeActivity;
import com.selbevio.android.screen.home.HomeViewModel;
import com.selbevio.android.util.KeyboardManager;
import com.selbevio.android.utils.Utils;

public class FeedbackAppFragment extends BaseFragment<HomeViewModel> {

    public static FeedbackAppFragment newInstance() {
        return new FeedbackAppFragment();
    }

    /**
     * Assigned only in getViewModel, so that must run before the submit click and
     * onSubscribeObserver touch it.
     */
    private HomeViewModel viewModel;
    private AppCompatEditText edtFeedBack;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_feedback_app;
    }

    @Override
    protected void initialize() {

        edtFeedBack = rootView.findViewById(R.id.edtFeedback);

        KeyboardManager.Companion.setupDismissKeyBoard(requireActivity(), rootView);
        rootView.findViewById(R.id.btnSubmit).setOnClickListener(v -> {
            String feedback = edtFeedBack.getText().toString();
            // Whitespace-only input counts as empty, so "   " only shows a toast and nothing is
            // sent.
            if (feedback.trim().isEmpty()) {
                Toast.makeText(requireContext(), getResources().getString(R.string.please_leave_comment), Toast.LENGTH_SHORT).show();
            } else {
                // The upload runs independently of the view-model call below, and neither waits
                // for the other.
                uploadFeedback(feedback, BaseActivity.getLastStars());
                viewModel.doFeedbackApp();
            }
        });
        rootView.findViewById(R.id.btnBack).setOnClickListener(v ->  onCancelButton());
    }

    @Override
    protected void onSubscribeObserver() {
        viewModel.hasFeedbackApp.observe(this, aBoolean -> {
            Toast.makeText(requireContext(), "Thanks for your feedback.", Toast.LENGTH_SHORT).show();
            ((HomeActivity) getActivity()).switchFragment(HomeActivity.FRAG_MAIN);
            edtFeedBack.setText(" ");
        });
    }

    @Override
    public HomeViewModel getViewModel() {
        viewModel =  new ViewModelProvider(this).get(HomeViewModel.class);

        return viewModel;
    }
    private void onCancelButton() {
        // Records that the user declined the rating flow; RatingAppFragment's back button writes
        // the same key.
        MainApplication.Companion.getDefaultSharedPreferences().putBoolean("com.selbevio.android.DID_CANCEL_RATING", true);
        getActivity().onBackPressed();
    }

    private void uploadFeedback(final String feedBack, final int stars) {
        // A separate thread keeps the blocking HTTP request off the main thread, where Android
        // forbids network access.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String randomUserId = MainApplication.Companion.getDefaultSharedPreferences().getString("com.selbevio.android.RANDOM_USER_ID", null);
                // A missing identifier is logged and replaced by an empty string, so the request
                // still goes out.
                if (randomUserId == null) {
                    GoBackend.Log("FeedbackAppFragment", "RANDOM_USER_ID==null");
                    randomUserId = "";
                }
                String email = Utils.getUsername();
                // When no real account name is set, the anonymous random identifier fills the
                // email field.
                if (email.equals(Utils.getDefaultUsername())) {
                    email = randomUserId;
                }
                // Each value is encoded before joining, so feedback like "a&b" cannot break the
                // form fields.
                String postData = "type=feedback" + "&email=" + Utils.encodeValue(email) + "&feedback=" + Utils.encodeValue(feedBack) + "&user_uuid=" + Utils.encodeValue(randomUserId) + "&local_helper_app_id=" + Utils.encodeValue(String.valueOf(BaseActivity.getLocalHelperSessionId()));
                String response = Utils.httpRequest("https://" +
                        Utils.getHostAddress() + "/rating_android.php", postData);
                // A null response means the request failed; it is only logged, with no retry and
                // no message to the user.
                if (response==null) {
                    GoBackend.Log("FeedbackAppFragment", "could not upload rating");
                }
            }
        }).start();
    }
}
