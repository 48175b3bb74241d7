/*
 * Shows the subscription's purchase date, and reads it again each time the screen is shown after
 * being hidden.
 */
package com.selbevio.android.screen.premium;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.lifecycle.ViewModelProvider;

import com.selbevio.android.R;
import com.selbevio.android.base.BaseFragment;
import com.selbevio.android.payment.Subscriptions;
import com.selbevio.android.screen.home.HomeViewModel;

import java.util.HashMap;
import java.util.Map;

/**
 * Premium member screen: shows since when the subscription was bought.
 */
public class PremiumMemberFragment extends BaseFragment<HomeViewModel> {

    @Override
    public int getLayoutId() {
        return R.layout.fragment_premium_member;
    }

    @Override
    protected void initialize() {
        showPurchaseDate();
    }

    @Override
    protected void onSubscribeObserver() {
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Switching screens hides this fragment instead of destroying it, so the date is read
        // again on each show.
        if (!hidden) {
            showPurchaseDate();
        }
    }

    private void showPurchaseDate() {
        // Subscriptions.getPremium is handed this empty map to fill. The text then takes its
        // purchased_date entry.
        Map<String, String> info = new HashMap<>();
        Subscriptions.getPremium(info);
        ((AppCompatTextView) rootView.findViewById(R.id.tvPurchaseDate))
                .setText(getString(R.string.premium_member_since, info.get("purchased_date")));
    }

    @Override
    public HomeViewModel getViewModel() {
        return new ViewModelProvider(this).get(HomeViewModel.class);
    }
}
