/*
 * Hosts the app's main screen: a container whose content fragment is swapped by screen id, a
 * header that changes per screen, and a right-side drawer menu. Clicks, back presses and two local
 * broadcasts all lead to switchFragment(int, Fragment), which keeps viewModel.currentFrag and the
 * currentFragment field in step and then retitles the header. The buy-premium screen, and the
 * premium menu entry, are reached through Subscriptions, which connects to the Play Store and
 * hands back a billing client and product details before the switch runs. The premium menu label
 * follows the subscription state, and an EventBus message cancels the view model's running work.
 */
package com.selbevio.android.screen.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.selbevio.android.R;
import com.selbevio.android.base.BaseActivity;
import com.selbevio.android.data.model.events.MessageEvent;
import com.selbevio.android.payment.Subscriptions;
import com.selbevio.android.screen.about.AboutFragment;
import com.selbevio.android.screen.appRating.FeedbackAppFragment;
import com.selbevio.android.screen.appRating.RatingAppFragment;
import com.selbevio.android.screen.appRating.ShareAppFragment;
import com.selbevio.android.screen.premium.PremiumBuyPremiumFragment;
import com.selbevio.android.screen.premium.PremiumMemberFragment;
import com.selbevio.android.screen.reseller.ResellerFragment;
import com.selbevio.android.screen.startVPN.StartVPNFragment;
import com.selbevio.android.screen.support.SupportFragment;
import com.selbevio.android.util.AnimateType;
import com.selbevio.android.util.extension.ActivityExtKt;
import com.selbevio.android.utils.RunnableWithArg;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements OnClickListener itself, so one onClick handles the header logo, both menu buttons and
 * each drawer item registered in initialize, told apart by view id.
 */
public class HomeActivity extends BaseActivity<HomeViewModel> implements View.OnClickListener {

    /**
     * Screen ids; they are compared against viewModel.currentFrag and switched on by
     * setHeaderTitle and switchFragment(int), so each must stay distinct.
     */
    public static final int FRAG_MAIN = 0;
    public static final int FRAG_SUPPORT = 1;
    public static final int FRAG_ABOUT = 3;
    public static final int FRAG_RESELLER = 4;
    public static final int FRAG_RATING = 5;
    public static final int FRAG_SHARE = 6;
    public static final int FRAG_FEEDBACK = 7;
    public static final int FRAG_PREMIUM_MEMBER = 11;
    public static final int FRAG_PREMIUM_BUY_PREMIUM = 12;
    /**
     * Milliseconds after a first back press on the main screen during which a second press
     * finishes the activity.
     */
    public static final int DELAY_TIME_TWO_TAP_BACK_BUTTON = 2000;
    /**
     * Set by getViewModel to the instance ViewModelProvider keeps for this activity, so
     * currentFrag outlives a recreated activity.
     */
    private HomeViewModel viewModel;

    /**
     * The fragment now in mainContainer; it is handed to the fragment switch as the one being
     * replaced, so it must be reassigned only after that call.
     */
    private Fragment currentFragment;
    private ConstraintLayout toolBar;
    private AppCompatTextView tvTitleHeader;
    private DrawerLayout mainDrawer;
    private View rightDrawerMenu;
    private AppCompatImageView ivHeaderLogo;
    /**
     * Set by the first back press on the main screen and cleared by runnable once the delay runs
     * out.
     */
    private boolean isDoubleTapBack = false;
    private Handler handler;
    /**
     * Posted on handler to clear isDoubleTapBack; the same instance is removed in onDestroy so it
     * cannot run after the activity is gone.
     */
    private Runnable runnable;
    /**
     * Each screen is created once per activity instance and reused on every switch, which lets
     * updateMenuPremium compare currentFragment against these fields by identity.
     */
    private StartVPNFragment startVPNFragment = StartVPNFragment.newInstance();
    private SupportFragment supportFragment = SupportFragment.newInstance();
    private AboutFragment aboutFragment = AboutFragment.newInstance();
    private ResellerFragment resellerFragment = ResellerFragment.newInstance();
    private RatingAppFragment ratingAppFragment = RatingAppFragment.newInstance();
    private ShareAppFragment shareAppFragment = ShareAppFragment.newInstance();
    private FeedbackAppFragment feedbackAppFragment = FeedbackAppFragment.newInstance();
    private PremiumBuyPremiumFragment premiumBuyPremiumFragment = new PremiumBuyPremiumFragment();
    private PremiumMemberFragment premiumMemberFragment = new PremiumMemberFragment();

    /**
     * Registers the single mMessageReceiver for one action; calling it once per action lets
     * onReceive tell them apart, and one unregister in onDestroy removes all of them.
     */
    private void addListenForMessage(String message) {
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(message));
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // PREMIUM_CHANGED refreshes the premium label and may swap the premium screen;
            // DISPLAY_RATING shows the rating screen; other actions are ignored.
            switch (action) {
                case "com.selbevio.android.PREMIUM_CHANGED":
                    updateMenuPremium();
                    break;
                case "com.selbevio.android.DISPLAY_RATING":
                    switchFragment(FRAG_RATING, ratingAppFragment);
                    break;
            }
        }
    };

    /**
     * Main, rating, share and feedback show the logo over a flat toolbar; support, about, reseller
     * and both premium screens show a text title over a toolbar raised to elevation 12. An id with
     * no case leaves the header as it is.
     */
    private void setHeaderTitle(int frag) {
        switch (frag) {
            case FRAG_MAIN:
                ivHeaderLogo.setVisibility(View.VISIBLE);
                tvTitleHeader.setVisibility(View.INVISIBLE);
                toolBar.setElevation(0);
                break;
            case FRAG_SUPPORT:
                ivHeaderLogo.setVisibility(View.INVISIBLE);
                tvTitleHeader.setVisibility(View.VISIBLE);
                tvTitleHeader.setText(getString(R.string.txt_title_support));
                toolBar.setElevation(12.0F);
                break;
            case FRAG_PREMIUM_MEMBER:
                ivHeaderLogo.setVisibility(View.INVISIBLE);
                tvTitleHeader.setVisibility(View.VISIBLE);
                tvTitleHeader.setText(getString(R.string.premium_title_member));
                toolBar.setElevation(12.0F);
                break;
            case FRAG_PREMIUM_BUY_PREMIUM:
                ivHeaderLogo.setVisibility(View.INVISIBLE);
                tvTitleHeader.setVisibility(View.VISIBLE);
                tvTitleHeader.setText(getString(R.string.premium_title));
                toolBar.setElevation(12.0F);
                break;
            case FRAG_ABOUT:
                ivHeaderLogo.setVisibility(View.INVISIBLE);
                tvTitleHeader.setVisibility(View.VISIBLE);
                tvTitleHeader.setText(getString(R.string.txt_title_about));
                toolBar.setElevation(12.0F);
                break;
            case FRAG_RESELLER:
                ivHeaderLogo.setVisibility(View.INVISIBLE);
                tvTitleHeader.setVisibility(View.VISIBLE);
                tvTitleHeader.setText(getString(R.string.txt_title_reseller));
                toolBar.setElevation(12.0F);
                break;
            case FRAG_RATING:
                ivHeaderLogo.setVisibility(View.VISIBLE);
                tvTitleHeader.setVisibility(View.INVISIBLE);
                toolBar.setElevation(0);
                break;
            case FRAG_SHARE:
                ivHeaderLogo.setVisibility(View.VISIBLE);
                tvTitleHeader.setVisibility(View.INVISIBLE);
                toolBar.setElevation(0);
                break;
            case FRAG_FEEDBACK:
                ivHeaderLogo.setVisibility(View.VISIBLE);
                tvTitleHeader.setVisibility(View.INVISIBLE);
                toolBar.setElevation(0);
                break;
        }
    }

    /**
     * Does nothing when the id already matches viewModel.currentFrag, so repeated taps run no
     * transaction; for example, tapping the logo on the main screen (currentFrag 0, FRAG_MAIN 0)
     * returns at once. The check is by id only, not by fragment instance.
     */
    private void switchFragment(int currentFrag, Fragment currentFragmentInstance) {
        if (viewModel.currentFrag == currentFrag)
            return;
        viewModel.currentFrag = currentFrag;
        // currentFragment still names the outgoing fragment here and is replaced only after this
        // call, so the switch receives both sides. The class's simple name serves as the tag.
        ActivityExtKt.switchFragment(this, R.id.mainContainer, this.currentFragment, currentFragmentInstance, true, currentFragmentInstance.getClass().getSimpleName(), AnimateType.FADE);
        currentFragment = currentFragmentInstance;
        setHeaderTitle(currentFrag);
    }

    private void toggleRightDrawer() {
        // open or close the right drawer menu
        if (mainDrawer.isDrawerOpen(rightDrawerMenu))
            mainDrawer.closeDrawer(rightDrawerMenu);
        else mainDrawer.openDrawer(rightDrawerMenu);
    }

    private void updateMenuPremium() {
        // Premium state, read with a null argument, decides both the label and whether an open
        // premium screen must flip to the other one.
        final boolean p = Subscriptions.getPremium(null);
        final AppCompatTextView itemMenuPremium = findViewById(R.id.itemMenuPremium);
        itemMenuPremium.setText(getResources().getString(p
                ? R.string.menu_premium_premium
                : R.string.menu_premium_free));
        // Example: buying while the buy-premium screen is shown gives p true, so the member screen
        // replaces it; losing premium on the member screen goes back to buy-premium, which first
        // reconnects to the Play Store.
        if (p && currentFragment == premiumBuyPremiumFragment)
            switchFragment(FRAG_PREMIUM_MEMBER);
        else if (!p && currentFragment == premiumMemberFragment)
            switchFragment(FRAG_PREMIUM_BUY_PREMIUM);
    }

    /**
     * Left empty: this activity observes none of the view model's LiveData.
     */
    @Override
    protected void onSubscribeObserver() {
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_home;
    }

    @Override
    public HomeViewModel getViewModel() {
        // ViewModelProvider yields the same HomeViewModel for this activity on each call, so every
        // caller shares one currentFrag.
        viewModel = new ViewModelProvider(this).get(HomeViewModel.class);
        return viewModel;
    }

    @Override
    protected void initialize() {
        // These lookups must run before any switch, since setHeaderTitle and toggleRightDrawer use
        // the fields.
        toolBar = findViewById(R.id.toolBar);
        tvTitleHeader = findViewById(R.id.tvTitleHeader);
        mainDrawer = findViewById(R.id.mainDrawer);
        rightDrawerMenu = findViewById(R.id.rightDrawerMenu);
        ivHeaderLogo = findViewById(R.id.ivHeaderLogo);
        AppCompatImageView btnMenu = findViewById(R.id.btnMenu);
        AppCompatImageView btnCloseMenu = findViewById(R.id.btnCloseMenu);
        AppCompatTextView itemMenuSupport = findViewById(R.id.itemMenuSupport);
        AppCompatTextView itemMenuPremium = findViewById(R.id.itemMenuPremium);
        AppCompatTextView itemMenuAbout = findViewById(R.id.itemMenuAbout);
        AppCompatTextView itemMenuReseller = findViewById(R.id.itemMenuReseller);

        ivHeaderLogo.setOnClickListener(this);
        btnMenu.setOnClickListener(this);
        btnCloseMenu.setOnClickListener(this);
        itemMenuSupport.setOnClickListener(this);
        itemMenuPremium.setOnClickListener(this);
        itemMenuAbout.setOnClickListener(this);
        itemMenuReseller.setOnClickListener(this);
        // Bound to the main looper, so the back-press reset runs on the UI thread, the same thread
        // that reads the flag.
        handler = new Handler(Looper.getMainLooper());
        runnable = () -> isDoubleTapBack = false;
        // The start screen is added directly; currentFrag, which outlives a recreated activity,
        // is set to match it.
        ActivityExtKt.addFragmentToActivity(this, R.id.mainContainer, startVPNFragment, true, startVPNFragment.getClass().getSimpleName(), AnimateType.FADE);
        currentFragment = startVPNFragment;
        getViewModel().currentFrag = FRAG_MAIN;
    }

    /**
     * Public entry by id, mapping each id with a case to its stored fragment; the header is set
     * for any id.
     */
    public void switchFragment(int frag) {
        switch (frag) {
            case FRAG_MAIN:
                switchFragment(FRAG_MAIN, startVPNFragment);
                break;
            case FRAG_RATING:
                switchFragment(FRAG_RATING, ratingAppFragment);
                break;
            case FRAG_SHARE:
                switchFragment(FRAG_SHARE, shareAppFragment);
                break;
            case FRAG_FEEDBACK:
                switchFragment(FRAG_FEEDBACK, feedbackAppFragment);
                break;
            case FRAG_PREMIUM_MEMBER:
                switchFragment(FRAG_PREMIUM_MEMBER, premiumMemberFragment);
                break;
            case FRAG_PREMIUM_BUY_PREMIUM:
                // Buy-premium is asynchronous: Subscriptions connects to the Play Store, fetches
                // products and then runs this callback, whose first arg is the billing client and
                // second the product list.
                Subscriptions.connectPlayStoreAndFetchThenRun(new RunnableWithArg() {
                    @Override
                    public void run() {
                        // The client is closed once its results are in, and the list is stored in
                        // PremiumBuyPremiumFragment's static product_details before the switch
                        // shows that screen.
                        Subscriptions.closeBillingClient((BillingClient) getArgs()[0]);
                        PremiumBuyPremiumFragment.product_details = (List) getArgs()[1];
                        switchFragment(FRAG_PREMIUM_BUY_PREMIUM, premiumBuyPremiumFragment);
                    }
                }, this);
                break;
        }
        // Runs at once, so for buy-premium the header changes before the callback swaps the
        // fragment.
        setHeaderTitle(frag);
    }

    @Override
    public void onBackPressed() {
        // From any screen other than main, back returns to main instead of leaving.
        if (viewModel.currentFrag != FRAG_MAIN) {
            switchFragment(FRAG_MAIN, startVPNFragment);
            return;
        }

        // Example: presses at 0 ms and 1500 ms finish the activity; if the second comes at 2500 ms
        // the runnable has already cleared the flag, so it shows the toast and starts a new 2000
        // ms window.
        if (isDoubleTapBack)
            finish();
        else {
            isDoubleTapBack = true;
            Toast.makeText(this, getResources().getString(R.string.back_pressed), Toast.LENGTH_SHORT).show();
            handler.postDelayed(runnable, DELAY_TIME_TWO_TAP_BACK_BUTTON);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivHeaderLogo:
                switchFragment(FRAG_MAIN, startVPNFragment);
                break;
            // Both drawer buttons toggle the drawer and also return to the main screen.
            case R.id.btnMenu:
                toggleRightDrawer();
                switchFragment(FRAG_MAIN, startVPNFragment);
                break;
            case R.id.btnCloseMenu:
                toggleRightDrawer();
                switchFragment(FRAG_MAIN, startVPNFragment);
                break;
            // Items switch first and then toggle, which closes the drawer they were tapped in.
            case R.id.itemMenuSupport:
                switchFragment(FRAG_SUPPORT, supportFragment);
                toggleRightDrawer();
                break;

            case R.id.itemMenuPremium:
                // The drawer closes straight away, but the screen changes only when the Play Store
                // callback runs; premium is read then, choosing the member screen if true and
                // buy-premium if false.
                Subscriptions.connectPlayStoreAndFetchThenRun(new RunnableWithArg() {
                    @Override
                    public void run() {
                        Subscriptions.closeBillingClient((BillingClient) getArgs()[0]);
                        PremiumBuyPremiumFragment.product_details = (List) getArgs()[1];

                        final boolean p = Subscriptions.getPremium(null);
                        switchFragment(
                                p ? FRAG_PREMIUM_MEMBER : FRAG_PREMIUM_BUY_PREMIUM,
                                p ? premiumMemberFragment : premiumBuyPremiumFragment);
                    }
                }, this);
                toggleRightDrawer();
                break;

            case R.id.itemMenuAbout:
                switchFragment(FRAG_ABOUT, aboutFragment);
                toggleRightDrawer();
                break;

            case R.id.itemMenuReseller:
                switchFragment(FRAG_RESELLER, resellerFragment);
                toggleRightDrawer();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // updateMenuPremium sets the label from the current premium state, since the
        // PREMIUM_CHANGED broadcast covers only later changes.
        super.onCreate(savedInstanceState);
        addListenForMessage("com.selbevio.android.DISPLAY_RATING");
        addListenForMessage("com.selbevio.android.PREMIUM_CHANGED");

        // update the premium menu entry
        updateMenuPremium();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending back-press reset so it does not fire after destruction.
        handler.removeCallbacks(runnable);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    @Override
    protected void onStart() {
        // EventBus delivery is limited to the started state: registered here before super.onStart
        // and unregistered in onStop.
        EventBus.getDefault().register(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Any MessageEvent, whatever its content, cancels the view model's running work on the main
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent ignored) {
        viewModel.cancelDisposable();
    }
}
