/*
 * Invites the user to rate the app in a store after a high rating. Share first leaves this screen,
 * then opens the store page for this package. When no app can handle the store link, it falls back
 * to a web address on the app's host. Any remaining failure is only logged.
 */
package com.selbevio.android.screen.appRating;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.lifecycle.ViewModelProvider;

import com.selbevio.android.MainApplication;
import com.selbevio.android.R;
import com.selbevio.android.backend.GoBackend;
import com.selbevio.android.base.BaseFragment;
import com.selbevio.android.screen.home.HomeViewModel;
import com.selbevio.android.utils.Utils;

public class ShareAppFragment extends BaseFragment<HomeViewModel> {

    public static ShareAppFragment newInstance() {
        return new ShareAppFragment();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_share_app;
    }

    @Override
    protected void initialize() {
        {
            String titleText = getString(R.string.txt_share_app) + "\n"
                    + getString(R.string.txt_share_app1) + "\n"
                    + getString(R.string.txt_share_app2);
            AppCompatTextView view = rootView.findViewById(R.id.tvTitle);
            view.setText(titleText);
        }
        rootView.findViewById(R.id.btnBack).setOnClickListener(v -> getActivity().onBackPressed());
        rootView.findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The screen is left before the store opens, so it is gone even if opening the
                // store fails.
                getActivity().onBackPressed();
                try {
                    rateApp();
                } catch (Exception e) {
                    GoBackend.Log("OpenLink", e.getMessage());
                }
            }
        });

    }

    @Override
    protected void onSubscribeObserver() {

    }

    @Override
    public HomeViewModel getViewModel() {
        return new ViewModelProvider(this).get(HomeViewModel.class);
    }

    private Intent rateIntentForUrl(String url) {
        // The web fallback's address has a query already, so the id joins it with '&'.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s%sid=%s", url, url.contains("?") ? "&" : "?", MainApplication.Companion.getContext().getPackageName())));
        // FLAG_ACTIVITY_NEW_DOCUMENT exists only from Lollipop, so older systems get no extra flag
        // here.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? Intent.FLAG_ACTIVITY_NEW_DOCUMENT : 0;
        // The store opens as its own task and is not kept in the back stack once the user leaves
        // it.
        intent.addFlags(flags | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        return intent;
    }

    public void rateApp() {
        try {
            Intent rateIntent = this.rateIntentForUrl("market://details");
            this.startActivity(rateIntent);
        } catch (ActivityNotFoundException e) {
            Intent webRateIntent = this.rateIntentForUrl("https://" + Utils.getHostAddress() + "/android_event.php?event=add_rating");
            this.startActivity(webRateIntent);
        }
    }
}
