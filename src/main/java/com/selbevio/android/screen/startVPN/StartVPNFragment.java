/*
 * Drives the VPN start screen: it shows whether traffic is protected, lets the user pick a country
 * and region, and turns switch toggles into connect or disconnect calls on the hosting
 * HomeActivity. Switching on, or picking a new location, goes through license acceptance, then the
 * VpnService consent check, then a battery-optimization prompt, a counter bump and the connect
 * call. Connection state comes back through the MainApplication listener callback stateChanged,
 * which redraws the switch, status labels and location from the current GoBackend state. The
 * chosen country and region are kept in default shared preferences as display names, and a local
 * premium-changed broadcast restyles the screen. Registrations made in initialize are undone in
 * onDestroyView.
 */
package com.selbevio.android.screen.startVPN;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selbevio.android.MainApplication;
import com.selbevio.android.R;
import com.selbevio.android.backend.GoBackend;
import com.selbevio.android.base.BaseFragment;
import com.selbevio.android.data.CountryCityElement;
import com.selbevio.android.data.RunnableArg;
import com.selbevio.android.payment.Subscriptions;
import com.selbevio.android.screen.home.HomeActivity;
import com.selbevio.android.screen.home.HomeViewModel;
import com.selbevio.android.tasks.LocationInfo;
import com.selbevio.android.tasks.StartupDataFetcher;
import com.selbevio.android.ui.LicenseDialog;
import com.selbevio.android.utils.Utils;
import com.selbevio.android.widget.CustomSwitch;
import com.selbevio.android.widget.spinner.SpinnerView;
import com.selbevio.android.widget.spinner.SpinnerWindow;

import java.util.ArrayList;

import org.threeten.bp.Instant;

/**
 * Fragment bound to HomeViewModel that also listens for VPN state changes from MainApplication, so
 * it needs a HomeActivity host for its casts.
 */
public class StartVPNFragment extends BaseFragment<HomeViewModel> implements MainApplication.VpnStateChangedListener {

    /**
     * Holds the dialog built by checkLicenseAgreement while the license is not yet accepted; a new
     * one replaces it on each attempt.
     */
    private LicenseDialog license_dialog = null;
    private SpinnerView selectCountry, selectCity;
    private AppCompatTextView tvStatusOn, tvStatusOff, tvLabelSelectLocation, tvCountry, tvCity;
    private AppCompatImageView ivProtected, ivUnProtected, ivFlag, ivUnlocked, ivLocked;
    /**
     * Its checked state is what checkInit reads to decide which status views and which location
     * are shown.
     */
    private CustomSwitch btnSwitcher;

    /**
     * Country spinner items: index 0 is the "any country" label, then each country's full name in
     * locationList order; a picked index maps straight back into this list.
     */
    private ArrayList<String> countries = new ArrayList<String>();
    /**
     * Region spinner items: index 0 is the "any region" label, then only the regions of the
     * country saved in preferences.
     */
    private ArrayList<String> regions = new ArrayList<String>();

    /**
     * Assigned only inside getViewModel; onSubscribeObserver reads it, so it would be null if
     * getViewModel had not run first.
     */
    private HomeViewModel viewModel;
    private ConstraintLayout premium_offer;

    public StartVPNFragment() {
        // Required empty public constructor
    }

    public static StartVPNFragment newInstance() {
        return new StartVPNFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_start_vpn;
    }

    /**
     * ViewModelProvider scoped to this fragment hands back the same HomeViewModel for the same
     * owner, and the result is also kept in the field.
     */
    @Override
    public HomeViewModel getViewModel() {
        return viewModel = new ViewModelProvider(this).get(HomeViewModel.class);
    }

    @Override
    protected void onSubscribeObserver() {
        // The observer is tied to this fragment's lifecycle; screen updates come through
        // stateChanged.
        viewModel.hasConnectedVPN.observe(this, action -> {

        });
    }

    /**
     * Views must be bound before checkInit and updateViewIfPremium run, since both dereference the
     * bound fields.
     */
    @Override
    protected void initialize() {

        // Set once here; updateViewIfPremium only changes this view's visibility, not its text.
        final String promotionalText3 = getString(R.string.premium_promotional_text3) + "\n"
                + getString(R.string.premium_promotional_text31);
        ((AppCompatTextView)(rootView.findViewById(R.id.promotional_text3_main_view))).setText(promotionalText3);


        premium_offer = rootView.findViewById(R.id. constraintLayoutPromotional);
        tvStatusOn = rootView.findViewById(R.id.tvStatusOn);
        tvStatusOff = rootView.findViewById(R.id.tvStatusOff);
        ivProtected = rootView.findViewById(R.id.ivProtected);
        ivUnProtected = rootView.findViewById(R.id.ivUnProtected);
        btnSwitcher = rootView.findViewById(R.id.btnSwitcher);
        tvLabelSelectLocation = rootView.findViewById(R.id.tvLabelSelectLocation);
        tvCountry = rootView.findViewById(R.id.tvCountry);
        tvCity = rootView.findViewById(R.id.tvCity);
        selectCountry = rootView.findViewById(R.id.selectCountry);
        selectCity = rootView.findViewById(R.id.selectCity);
        ivFlag = rootView.findViewById(R.id.ivFlag);
        ivLocked = rootView.findViewById(R.id.smalliconprotected);
        ivUnlocked = rootView.findViewById(R.id.smalliconunprotected);

        // Paints status views from the switch's current state; with a null VpnInfo the checked
        // branch leaves the location views unchanged.
        checkInit(null);
        updateViewIfPremium();
        // Double-tapping the promotion area opens fragment 12 on the host, but only for users
        // without premium.
        premium_offer.setOnTouchListener(new View.OnTouchListener() {
            private GestureDetector gestureDetector = new GestureDetector(
                    getActivity(), new GestureDetector.SimpleOnGestureListener() {
                        public boolean onDoubleTap(MotionEvent e) {
                            if (false == Subscriptions.getPremium(null))
                                ((HomeActivity) getActivity()).switchFragment(12);
                            return super.onDoubleTap(e);
                        }

                    }
            );

            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                // Returning true claims every touch, so the detector receives the full down and up
                // sequence it needs to recognize a double tap.
                return true;
            }
        });

        btnSwitcher.setActionListener(on -> {
            // Debounce: a toggle within 1000 ms of the last accepted one is reverted and ignored.
            // Example: accepted at 5000 ms, next at 5600 gives 600 < 1000 and is undone; one at
            // 6200 gives 1200 and goes through.
            if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                btnSwitcher.setChecked(!btnSwitcher.isChecked());
                GoBackend.logCurrentThread("btnSwitcher.setActionListener: PREVENT DOUBLE CLICK");
                return;
            }
            // Only accepted toggles move the timestamp, so a burst of taps is measured against the
            // last one that acted.
            lastClickTime = SystemClock.elapsedRealtime();
            GoBackend.logCurrentThread("btnSwitcher.setActionListener: " + (on ? "ON" : "OFF" ));
            // Switching on must pass the license and permission checks before connecting;
            // switching off disconnects directly.
            if (on) {
                checkLicenseAgreement();
            } else {
                disconnectClicked();
            }
        });

        initSpinners();
        // Only the premium-changed action is listened for; the receiver is removed in
        // onDestroyView.
        addListenForMessage("com.selbevio.android.PREMIUM_CHANGED");
        // Paired with unregisterListener in onDestroyView so state callbacks stop once the views
        // are gone.
        MainApplication.Companion.get().registerListener(this);
    }

    /**
     * Both registrations from initialize are removed before super, so neither the receiver nor the
     * state listener keeps touching views that no longer exist.
     */
    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        MainApplication.Companion.get().unregisterListener(this);
        super.onDestroyView();
    }

    private void addListenForMessage(String action) {
        // Register to receive messages.
        // We are registering an observer (mMessageReceiver) to receive Intents
        // with the given action.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter(action));
    }

    // Our handler for received local broadcast Intents.
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only the premium-changed action has handling; any other action passes through with
            // no effect.
            switch (action) {
                case "com.selbevio.android.PREMIUM_CHANGED": {
                    updateViewIfPremium();
                    break;
                }
            }
        }
    };

    /**
     * Elapsed-realtime milliseconds of the last accepted switch toggle; starting at 0 lets the
     * first toggle through unless the device booted under a second ago.
     */
    private long lastClickTime = 0;

    /**
     * Rebuilds both spinner lists. Example: countries A and B, saved country B with regions x and
     * y, gives countries [any, A, B] and regions [any, x, y]; with no saved match, regions is just
     * [any].
     */
    public void loadLocationList() {
        Context context = getActivity().getApplicationContext();
        String anyCountry = context.getResources().getString(R.string.location_any_country);
        String anyRegion = context.getResources().getString(R.string.location_any_region);

        // The country is saved as its full name, since the country picker stores
        // countries.get(index).
        String savedCountryFull = MainApplication.Companion.getDefaultSharedPreferences ().getString("com.selbevio.android.SELECTED_COUNTRY_ID", null);

        // Clearing first lets this run many times without piling up duplicate entries.
        countries.clear();
        regions.clear();

        countries.add(anyCountry);
        regions.add(anyRegion);

        for (CountryCityElement country : StartupDataFetcher.locationList.countryCityList) {
            String full = country.getCountryFull();
            countries.add(full);
            //Regions are only loaded for the saved country
            if (full.equals(savedCountryFull)) {
                for (LocationInfo location : country.locations) {
                    regions.add(location.getRegionName());
                }
            }
        }
    }



    private void initSpinners() {

        // Lists are filled before the click handlers exist, so a picked index always refers to the
        // current list contents.
        loadLocationList();

        Context context = getActivity().getApplicationContext();
        String savedCountryID = MainApplication.Companion.getDefaultSharedPreferences ().getString("com.selbevio.android.SELECTED_COUNTRY_ID", null);
        String savedRegionID = MainApplication.Companion.getDefaultSharedPreferences ().getString("com.selbevio.android.SELECTED_REGION_ID", null);

        String anyCountry = context.getResources().getString(R.string.location_any_country);
        String anyRegion = context.getResources().getString(R.string.location_any_region);

        // Shows the saved names as they are, which may be null before anything was ever picked.
        selectCountry.setText(savedCountryID);
        selectCity.setText(savedRegionID);

        // A new country is shown and saved, the region resets to "any", the counter goes up, the
        // lists are rebuilt and a connection is attempted; picking the already-saved country does
        // nothing.
        selectCountry.setOnClickListener(v -> {
            new SpinnerWindow(index -> {
                String saved_country_id = MainApplication.Companion.getDefaultSharedPreferences ().getString("com.selbevio.android.SELECTED_COUNTRY_ID", null);
                String selectedCountryID = countries.get(index);

                // With nothing saved yet, any pick, even the "any country" label, counts as a
                // change because equals(null) is false.
                if (selectedCountryID.equals(saved_country_id) == false) {
                    GoBackend.Log("change_IP", "change location to: " + selectedCountryID);

                    selectCountry.setText(selectedCountryID);
                    selectCity.setText(anyRegion);
                    //Save the selected country id
                    MainApplication.Companion.getDefaultSharedPreferences ().putString("com.selbevio.android.SELECTED_COUNTRY_ID", selectedCountryID);
                    //Reset the region id
                    MainApplication.Companion.getDefaultSharedPreferences ().putString("com.selbevio.android.SELECTED_REGION_ID", anyRegion);
                    increaseLocationChangeCounter();

                    // Needed because the region list comes from the saved country; without it the
                    // region picker would still offer the old country's regions.
                    loadLocationList();

                    // A location change takes the same license, permission and connect path as
                    // switching on.
                    checkLicenseAgreement();
                }
            }).showSpinner(StartVPNFragment.this.requireContext(), countries);
        });

        // Same flow as the country picker, but the lists are not rebuilt because the region list
        // still belongs to the same country.
        selectCity.setOnClickListener(v -> {
            new SpinnerWindow(index -> {
                String saved_region_id = MainApplication.Companion.getDefaultSharedPreferences ().getString("com.selbevio.android.SELECTED_REGION_ID", null);
                String selectedRegionID = regions.get(index);

                if (selectedRegionID.equals(saved_region_id) == false) {
                    GoBackend.Log("change_IP", "change region to: " + selectedRegionID);

                    selectCity.setText(selectedRegionID);
                    //Save the selected region id
                    MainApplication.Companion.getDefaultSharedPreferences ().putString("com.selbevio.android.SELECTED_REGION_ID", selectedRegionID);

                    increaseLocationChangeCounter();

                    checkLicenseAgreement();
                }
            }).showSpinner(StartVPNFragment.this.requireContext(), regions);
        });
    }

    /**
     * Reads the counter, adds one and writes it back, e.g. 4 becomes 5. A location pick that
     * reaches onAfterPermission adds two, once here and once there.
     */
    private void increaseLocationChangeCounter() {
        int count = MainApplication.Companion.getDefaultSharedPreferences ().getInteger("com.selbevio.android.LOCATION_CHANGE_COUNTER", 0);

        count++;

        MainApplication.Companion.getDefaultSharedPreferences ().putInt("com.selbevio.android.LOCATION_CHANGE_COUNTER", count);

        //When user changes location, check if it is time to show appstore rating
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("com.selbevio.android.CHECK_IF_DISPLAY_RATING"));
    }



    /**
     * With the license already accepted it goes straight to the permission check; otherwise a
     * dialog decides, and only ACCEPT continues.
     */
    private void checkLicenseAgreement() {
        if (Utils.isLicenseAccepted()) {
            checkPermission(false);
        } else {
            license_dialog = new LicenseDialog(getActivity());
            license_dialog.setEventHandler(new RunnableArg() {
                @Override
                public void run() {
                    // The dialog passes its outcome as the first argument.
                    LicenseDialog.EVENT event = (LicenseDialog.EVENT) getArgs()[0];

                    switch (event) {
                        case ACCEPT:
                            checkPermission(false);
                            break;
                        // Closing or cancelling unchecks the switch so it does not show on without
                        // a connection attempt.
                        case CLOSE:
                            btnSwitcher.setChecked(false);
                            break;
                        case CANCEL:
                            btnSwitcher.setChecked(false);
                            break;
                    }
                }
            });
            license_dialog.loadLicenseFile();
        }
    }

    /**
     * VpnService.prepare returns null once consent is already granted, allowing a direct continue;
     * otherwise the system consent screen is launched and the answer arrives in onActivityResult.
     * Passing true skips the consent screen.
     */
    public void checkPermission(boolean alreayAsked) {
        Intent vpnPermissionIntent = null;
        try {
            vpnPermissionIntent = GoBackend.VpnService.prepare(MainApplication.Companion.getContext());
        } catch (IllegalStateException e) {
            setErrorView(R.string.txt_error_title, R.string.vpn_not_supported_during_lockdown);
            return;
        } catch (NullPointerException e) {
            setErrorView(getString(R.string.txt_error_title), getString(R.string.vpn_not_supported) + "\n" + getString(R.string.vpn_not_supported1));
            return;
        } catch (Exception e) {
            setErrorView(getString(R.string.txt_error_title), getString(R.string.vpn_not_supported) + "\n" + getString(R.string.vpn_not_supported1));
            return;
        }

        if (alreayAsked || vpnPermissionIntent == null) {
            onAfterPermission();
        } else {
            if (!alreayAsked) {
                try {
                    // The result comes back to onActivityResult under REQUEST_CODE_VPN_PERMISSION.
                    startActivityForResult(vpnPermissionIntent, REQUEST_CODE_VPN_PERMISSION);
                } catch (Exception e) {
                    setErrorView(getString(R.string.txt_error_title), getString(R.string.vpn_not_supported) + "\n" + getString(R.string.vpn_not_supported1));
                    return;
                }
            } else {
                setErrorView(R.string.txt_error_title, R.string.vpn_not_supported_no_permission);
            }
        }
    }

    /**
     * Request code that ties the consent screen's result back to this fragment.
     */
    private static int REQUEST_CODE_VPN_PERMISSION = 24643;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_VPN_PERMISSION) {
            // On RESULT_OK it continues to connect; a refusal shows the no-permission error, and
            // setErrorView also turns the switch off.
            if (resultCode == Activity.RESULT_OK) {
                onAfterPermission();
            } else {
                setErrorView(R.string.txt_error_title, R.string.vpn_not_supported_no_permission);
            }
        }
    }

    /**
     * The battery prompt comes first, then the counter bump and list reload, and only then the
     * connect call on the host.
     */
    private void onAfterPermission() {
        checkBatteryOptimization();
        increaseLocationChangeCounter();
        loadLocationList();
        connectClicked();
    }

    /**
     * Resolves both resource ids to strings and hands them to the String overload.
     */
    private void setErrorView(int titleId, int textId) {
        setErrorView(getResources().getString(titleId), getResources().getString(textId));
    }

    /**
     * Sends the title and text to the host as a local broadcast, then turns the switch off, so
     * every error path also leaves the screen in the off state.
     */
    private void setErrorView(String title, String text) {
        Context context = MainApplication.Companion.getContext();
        Intent setErrorViewIntent = new Intent("com.selbevio.android.action.SET_ERROR_VIEW_BASE_ACTIVITY");
        setErrorViewIntent.putExtra("com.selbevio.android.action.TITLE_ERROR_VIEW_BASE_ACTIVITY", title);
        setErrorViewIntent.putExtra("com.selbevio.android.action.TEXT_ERROR_VIEW_BASE_ACTIVITY", text);
        LocalBroadcastManager.getInstance(context).sendBroadcast(setErrorViewIntent);

        setStateOff();
    }

    /**
     * Country full name and region shown while connected.
     */
    private class VpnInfo {

        public VpnInfo(String country_full, String region) {
            this.country_full = country_full;
            this.region = region;
        }

        public String country_full;
        public String region;
    }

    /**
     * Status text and shield icon follow the switch. When off, the user's own location is shown;
     * when on with a VpnInfo, the VPN location, its flag and the locked icon are shown.
     */
    private void checkInit(VpnInfo vpnInfo) {
        tvStatusOn.setVisibility(btnSwitcher.isChecked() ? View.VISIBLE : View.INVISIBLE);
        ivProtected.setVisibility(btnSwitcher.isChecked() ? View.VISIBLE : View.INVISIBLE);

        tvStatusOff.setVisibility(btnSwitcher.isChecked() ? View.INVISIBLE : View.VISIBLE);
        ivUnProtected.setVisibility(btnSwitcher.isChecked() ? View.INVISIBLE : View.VISIBLE);

        if (!btnSwitcher.isChecked()) {
            updateCurrentLocationToUser();
        } else {
            if (vpnInfo != null) {
                tvCountry.setText(vpnInfo.country_full);
                MainApplication.Companion.getDefaultSharedPreferences ().getString("com.selbevio.android.SELECTED_COUNTRY_ID", null);

                tvCity.setText(vpnInfo.region);
                Drawable flag = loadFLagByCountryName(vpnInfo.country_full);
                ivFlag.setImageDrawable(flag);

                ivUnlocked.setVisibility(View.INVISIBLE);
                ivLocked.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Needs API 23 or newer. Prompts at most once per hour in epoch seconds: last shown at 1000,
     * now 4599 gives 3599 and skips, 4600 shows. The stored default 0 lets the first check pass.
     */
    private void checkBatteryOptimization() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                long nowtime = Instant.now().getEpochSecond();

                long lastShowBatteryOptimization = MainApplication.Companion.getDefaultSharedPreferences ().getLong("com.selbevio.android.LAST_SHOW_NO_BATTERY_OPTIMIZATIONS", 0);

                //check if at least 1 hour has passed since the battery optimization request was last shown
                if (nowtime - lastShowBatteryOptimization >= 3600) {
                    // The time is saved before checking the exemption, so the hour restarts even
                    // when no prompt is needed.
                    MainApplication.Companion.getDefaultSharedPreferences ().putLong("com.selbevio.android.LAST_SHOW_NO_BATTERY_OPTIMIZATIONS", nowtime);

                    Intent pmIntent = new Intent();
                    String packageName = MainApplication.Companion.getContext().getPackageName();
                    PowerManager pm = (PowerManager) MainApplication.Companion.getContext().getSystemService(Context.POWER_SERVICE);
                    MainApplication.Companion.getContext();
                    // The settings request opens only when the app is not yet exempt from battery
                    // optimization.
                    if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                        pmIntent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        pmIntent.setData(Uri.parse("package:" + packageName));
                        startActivity(pmIntent);
                    }
                }
            }
        } catch (Exception e) {
            // Failures are only logged, so the connect steps after this call still run.
            GoBackend.Log("GoBackend", e.toString());
        }
    }

    /**
     * The host must be a HomeActivity or this cast throws.
     */
    private void connectClicked() {
        ((HomeActivity) getActivity()).connect();
    }

    private void disconnectClicked() {
        ((HomeActivity) getActivity()).disconnect();
    }

    /**
     * Maps the current backend state to the screen; a detached fragment returns early, since the
     * steps below need the activity.
     */
    public void updateView() {

        if (getActivity()  == null) {

            return;
        }

        // Get the current state
        GoBackend.StateError lastState = MainApplication.Companion.getCurrentState();
        GoBackend.Log("GUI", "state: " + lastState.getState().toString());

        GoBackend.logCurrentThread( "StartVPNFragment updateView");

        switch (lastState.getState()) {
            case DISCONNECTING: {
                ((HomeActivity)getActivity()).showDisconnecting();
                break;
            }

            // Shows the connected country and region from the last VPN result, then reloads the
            // lists and hides the loading overlay.
            case CONNECTED: {
                setStateOn(new VpnInfo(lastState.getLastVpnResult().getCountryName(),
                        lastState.getLastVpnResult().getRegionName()));
                loadLocationList();
                ((HomeActivity)getActivity()).hideLoading();
                break;
            }


            // Connecting and cancelling both show loading; the second argument differs between
            // them.
            case CONNECTING: {
                ((HomeActivity)getActivity()).showLoading(null, false);
                break;
            }


            case CONNECTING_CANCEL: {
                ((HomeActivity)getActivity()).showLoading(null, true);
                break;
            }

            // An error title id of -1 means no error. CANCELLED, or DISABLED with an error, shows
            // the not-protected view; plain DISABLED shows off.
            case CANCELLED:
            case DISABLED: {
                if (lastState.getState() == GoBackend.State.CANCELLED || lastState.getErrorStringTitleId() != -1) {
                    setStateOnNotProtected();
                } else {
                    setStateOff();
                }
                ((HomeActivity)getActivity()).hideLoading();
                // The error view ends in setStateOff, so a DISABLED error runs
                // setStateOnNotProtected, then hideLoading, then the error, ending with the user's
                // own location shown.
                if (lastState.getErrorStringTitleId() != -1) {
                    setErrorView(lastState.getErrorStringTitleId(), lastState.getErrorStringTextId());
                }

                break;
            }
        }
    }



    /**
     * Unchecks only when needed, then redraws through checkInit with no VPN location.
     */
    private void setStateOff() {
        GoBackend.Log("GoBackend", "set state OFF");

        if (btnSwitcher.isChecked()) btnSwitcher.setChecked(false);

        checkInit(null);
    }

    /**
     * Checks only when needed, then redraws with the given VPN location.
     */
    private void setStateOn(VpnInfo vpnInfo) {
        GoBackend.Log("GoBackend", "set state ON");

        if (!btnSwitcher.isChecked()) btnSwitcher.setChecked(true);

        checkInit(vpnInfo);
    }

    /**
     * Sets the same visibility as the off state directly rather than through checkInit, and
     * unchecks the switch last.
     */
    private void setStateOnNotProtected() {
        tvStatusOn.setVisibility(View.INVISIBLE);
        tvStatusOff.setVisibility(View.VISIBLE);

        ivProtected.setVisibility(View.INVISIBLE);
        ivUnProtected.setVisibility(View.VISIBLE);

        updateCurrentLocationToUser();

        btnSwitcher.setChecked(false);
    }

    /**
     * Shows the user's detected location from StartupDataFetcher, with its ISO flag and the
     * unlocked icon.
     */
    private void updateCurrentLocationToUser() {
        tvCountry.setText(StartupDataFetcher.userLocation.country_name);
        tvCity.setText(StartupDataFetcher.userLocation.region_name);
        Drawable flag = loadFLagByIso(StartupDataFetcher.userLocation.country_code);

        ivFlag.setImageDrawable(flag);
        ivUnlocked.setVisibility(View.VISIBLE);
        ivLocked.setVisibility(View.INVISIBLE);
    }

    private Drawable loadFLagByCountryName(String full_name) {
        CountryCityElement ccel = StartupDataFetcher.locationList.hasCountryFull(full_name);

        // A name missing from the location list yields an empty code rather than null, so
        // loadFLagByIso never receives null from here.
        String iso = (ccel != null) ? ccel.getCountryCode() : "";

        return loadFLagByIso(iso);
    }

    /**
     * Builds a drawable name from "isoname" plus the lowercase code, e.g. "DE" gives "isonamede".
     * getIdentifier returns 0 when none exists, and an exception also leaves 0, both falling back
     * to "isonameunknown".
     */
    private Drawable loadFLagByIso(String iso) {
        Context context = getActivity().getApplicationContext();
        int resourceId = 0;

        try {
            resourceId = context.getResources().getIdentifier("isoname" + iso.toLowerCase(), "drawable", context.getPackageName());
        } catch (Exception e) {
            GoBackend.Log("GoBackend", e.toString());
        }

        if (resourceId <= 0) {
            resourceId = context.getResources().getIdentifier("isonameunknown", "drawable", context.getPackageName());
        }

        return ContextCompat.getDrawable(getActivity(), resourceId);
    }

    /**
     * MainApplication listener callback; all state handling happens in updateView.
     */
    @Override
    public void stateChanged() {
        GoBackend.logCurrentThread( "StartVPNFragment stateChanged()");
        updateView();
    }



    /**
     * Chooses background color and lock icons by premium status, shows the three promotion texts
     * only to free users, and fills the second one with the speed limits.
     */
    private void updateViewIfPremium() {
        boolean premium = Subscriptions.getPremium(null);

        int colorId = (premium) ? R.color.premium_color_bg_premium : R.color.premium_color_bg_free;
        ConstraintLayout container = (ConstraintLayout)rootView.findViewById(R.id.startVPNContainer);
        container.setBackgroundColor(ContextCompat.getColor(MainApplication.Companion.getContext(), colorId));

        AppCompatImageView premium_icon = (AppCompatImageView)rootView.findViewById(R.id.ivProtected);
        AppCompatImageView free_icon_locked = (AppCompatImageView)rootView.findViewById(R.id.ivUnProtected);

        premium_icon.setImageResource(premium ? R.drawable.ic_locked_premium : R.drawable.ic_locked);
        free_icon_locked.setImageResource(premium ? R.drawable.ic_unlocked_premium : R.drawable.ic_unlocked);

        AppCompatTextView promotional_text_main_view1 = (AppCompatTextView)rootView.findViewById(R.id.promotional_text_main_view);
        AppCompatTextView promotional_text_main_view2 = (AppCompatTextView)rootView.findViewById(R.id.promotional_text2_main_view);
        AppCompatTextView promotional_text_main_view3 = (AppCompatTextView)rootView.findViewById(R.id.promotional_text3_main_view);

        promotional_text_main_view1.setVisibility(!premium ? View.VISIBLE: View.GONE);
        promotional_text_main_view2.setVisibility(!premium ? View.VISIBLE: View.GONE);
        promotional_text_main_view3.setVisibility(!premium ? View.VISIBLE: View.GONE);

        if (!premium){
            final String download_limit = Utils.getMbitsKbits("_vpn_max_download_kbits");
            final String upload_limit = Utils.getMbitsKbits("_vpn_max_upload_kbits");

            // Placeholders are appended after each resource string and then replaced, giving
            // text2, download limit, newline, text21, upload limit.
            final String s21 = getString(R.string.premium_promotional_text2)
                    + "%download_limit%" + "\n" + getString(R.string.premium_promotional_text21)
                    + "%upload_limit%";
            final String txt = s21
                    .replace("%download_limit%", download_limit)
                    .replace("%upload_limit%", upload_limit);

            promotional_text_main_view2.setText(txt);
        }
    }
}
