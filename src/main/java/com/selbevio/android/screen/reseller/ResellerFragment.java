/*
 * Shows the reseller text and two buttons. One goes back; the other goes back and then opens the
 * reseller event page on the app's host in a browser.
 */
package com.selbevio.android.screen.reseller;

import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.lifecycle.ViewModelProvider;

import com.selbevio.android.R;
import com.selbevio.android.backend.GoBackend;
import com.selbevio.android.base.BaseFragment;
import com.selbevio.android.screen.home.HomeViewModel;
import com.selbevio.android.utils.Utils;

/**
 * Reseller screen: a text and a button that opens the reseller page in the browser.
 */
public class ResellerFragment extends BaseFragment<HomeViewModel> {

    public static ResellerFragment newInstance() {
        return new ResellerFragment();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_reseller;
    }

    @Override
    protected void onSubscribeObserver() {
    }

    @Override
    protected void initialize() {
        ((AppCompatTextView) rootView.findViewById(R.id.tvContent)).setText(R.string.txt_reseller_content);
        rootView.findViewById(R.id.ivBack).setOnClickListener(v -> getActivity().onBackPressed());
        rootView.findViewById(R.id.btnReseller).setOnClickListener(v -> {
            // The screen is left before the browser is asked to open, even if opening the link
            // then fails.
            getActivity().onBackPressed();
            try {
                // Any failure to start the view intent, such as no app that can open the link, is
                // caught and logged with its message under OpenLink.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + Utils.getHostAddress() + "/android_event.php?event=reseller")));
            } catch (Exception ex) {
                GoBackend.Log("OpenLink", ex.getMessage());
            }
        });
    }

    @Override
    public HomeViewModel getViewModel() {
        return new ViewModelProvider(this).get(HomeViewModel.class);
    }
}
