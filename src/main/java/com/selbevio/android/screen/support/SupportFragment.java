/*
 * Shows the support screen: initialize fills its text from two string resources and wires two
 * controls. The back icon and the support button both close the screen through the activity. The
 * button then opens a page on the host from Utils.getHostAddress with an ACTION_VIEW intent and
 * logs any failure. getViewModel supplies the HomeViewModel that the base class asks for.
 */
package com.selbevio.android.screen.support;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.lifecycle.ViewModelProvider;

import com.selbevio.android.R;
import com.selbevio.android.backend.GoBackend;
import com.selbevio.android.base.BaseFragment;
import com.selbevio.android.screen.home.HomeViewModel;
import com.selbevio.android.utils.Utils;

public class SupportFragment extends BaseFragment<HomeViewModel> {
    private HomeViewModel viewModel;
    public static SupportFragment newInstance() {
        return new SupportFragment();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_support;
    }

    /**
     * Nothing to observe, because the screen content is set once in initialize.
     */
    @Override
    protected void onSubscribeObserver() {

    }

    @Override
    protected void initialize() {
        ((AppCompatTextView)rootView.findViewById(R.id.tvContent)).setText(getString(R.string.txt_support_content)+ "\n\n" + getString(R.string.txt_support_content1));
        rootView.findViewById(R.id.ivBack).setOnClickListener(v-> getActivity().onBackPressed());
        rootView.findViewById(R.id.btnSupport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The screen closes first and the page opens after, so the back press happens even
                // when the link cannot be opened.
                getActivity().onBackPressed();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://"+ Utils.getHostAddress() +"/android_event.php?event=support")));
                } catch (Exception ex) {
                    // Any exception from startActivity, for example no app that can handle the
                    // link, is caught and logged under OpenLink, so the tap never crashes.
                    GoBackend.Log("OpenLink", ex.getMessage());
                }
            }
        });
    }

    @Override
    public HomeViewModel getViewModel() {
        // ViewModelProvider(this) scopes the model to this fragment, so repeated calls return the
        // same instance while also refreshing the field.
        viewModel = new ViewModelProvider(this).get(HomeViewModel.class);
        return viewModel;
    }
}
