/*
 * Shows a purchase button for each subscription product in product_details, plus a restore button
 * whose outcome arrives by local broadcast. initialize wires the restore button, registers
 * restoreReceiver and builds the buttons. onHiddenChanged rebuilds the buttons each time the
 * screen is shown again, and onDestroyView unregisters the receiver. Each button passes its
 * product's position in product_details to Subscriptions.launchPurchaseFlow.
 */
package com.selbevio.android.screen.premium;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.ProductDetails;
import com.selbevio.android.R;
import com.selbevio.android.base.BaseFragment;
import com.selbevio.android.payment.Subscriptions;
import com.selbevio.android.screen.home.HomeViewModel;
import com.selbevio.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Premium purchase screen: one button for each offer of the store's products (name, price and
 * billing period), which starts its purchase, and a button that restores earlier purchases.
 */
public class PremiumBuyPremiumFragment extends BaseFragment<HomeViewModel> {

    /**
     * The store's ProductDetails, set by HomeActivity before it shows this screen.
     */
    public static List product_details = new ArrayList();

    private final BroadcastReceiver restoreReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as -1. Every value other than NOTHING_TO_RESTORE's ordinal, -1
            // included, shows the error text.
            int result = intent.getIntExtra("result", -1);
            ((AppCompatTextView) rootView.findViewById(R.id.tvRestoreResult)).setText(
                    result == Subscriptions.RestoreResult.NOTHING_TO_RESTORE.ordinal()
                            ? R.string.premium_restore_nothing
                            : R.string.premium_restore_error);
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.fragment_premium_buy;
    }

    @Override
    protected void initialize() {
        rootView.findViewById(R.id.btnRestore).setOnClickListener(v -> Subscriptions.restorePurchasesGui());
        // Local broadcasts stay inside the app. The same receiver instance must be passed to
        // unregisterReceiver in onDestroyView.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(restoreReceiver,
                new IntentFilter("com.selbevio.android.RESTORE_PURCHASE_RESULT_GUI"));
        showOffers();
    }

    @Override
    protected void onSubscribeObserver() {
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // switchFragment hides and shows screens instead of recreating them, so the offers are
        // redrawn from product_details on each show.
        if (!hidden) {
            showOffers();
        }
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(restoreReceiver);
        super.onDestroyView();
    }

    private void showOffers() {
        LinearLayout offers = rootView.findViewById(R.id.llOffers);
        // Clearing first keeps repeated calls from stacking duplicate buttons.
        offers.removeAllViews();
        for (int i = 0; i < product_details.size(); i++) {
            ProductDetails details = (ProductDetails) product_details.get(i);
            // Products with no subscription offers get no button; their index is skipped, not
            // reused.
            if (details.getSubscriptionOfferDetails() == null || details.getSubscriptionOfferDetails().isEmpty()) {
                continue;
            }
            // Only the first offer's first pricing phase supplies the price and the billing period
            // shown.
            ProductDetails.PricingPhase phase = details.getSubscriptionOfferDetails().get(0)
                    .getPricingPhases().getPricingPhaseList().get(0);
            AppCompatButton offer = new AppCompatButton(requireContext());
            offer.setText(getString(R.string.premium_offer, details.getName(), phase.getFormattedPrice(),
                    Utils.translateBillingPeriod(phase.getBillingPeriod())));
            // The lambda needs a final copy. It is the position in product_details, not among the
            // buttons, so with product 0 skipped the first button still launches index 1.
            final int index = i;
            offer.setOnClickListener(v -> Subscriptions.launchPurchaseFlow(requireActivity(), index));
            offers.addView(offer);
        }
    }

    @Override
    public HomeViewModel getViewModel() {
        // ViewModelProvider returns the same instance for this fragment on every call.
        return new ViewModelProvider(this).get(HomeViewModel.class);
    }
}
