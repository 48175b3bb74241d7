/*
 * Runs at launch. initialize stores a lasting random user id and a start count in the app's
 * settings, then binds the VPN service. When the binding arrives, onServiceConnected starts
 * StartupDataFetcher on its own thread with the saved username and password. The fetcher's
 * callback opens HomeActivity on the UI thread only when the fetch reports OK, and the splash
 * screen then finishes.
 */
package com.selbevio.android.screen.splash;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import androidx.lifecycle.ViewModelProvider;

import com.selbevio.android.CustomSettings;
import com.selbevio.android.ISelbevioServiceInterface;
import com.selbevio.android.MainApplication;
import com.selbevio.android.R;
import com.selbevio.android.base.BaseActivity;
import com.selbevio.android.data.RunnableArg;
import com.selbevio.android.screen.home.HomeActivity;
import com.selbevio.android.tasks.StartupDataCredentials;
import com.selbevio.android.tasks.StartupDataFetcher;
import com.selbevio.android.utils.Constants;
import com.selbevio.android.utils.Utils;

import java.util.UUID;

/**
 * Launcher screen: gives the install its random user id, counts the start, binds the VPN service
 * and, once it is bound, loads the startup data off the main thread, then opens HomeActivity.
 */
public class SplashActivity extends BaseActivity<SplashViewModel> {

    /**
     * Seconds StartupDataFetcher waits between attempts to load the startup data.
     */
    public static int init_retries_interval_sec = 3;

    private SplashViewModel viewModel;
    /**
     * Set on the first onServiceConnected, so a repeated connection callback cannot start a second
     * fetch.
     */
    private boolean fetch_started = false;

    @Override
    public int getLayoutId() {
        return R.layout.activity_splash;
    }

    @Override
    public SplashViewModel getViewModel() {
        if (viewModel == null) {
            viewModel = new ViewModelProvider(this).get(SplashViewModel.class);
        }
        return viewModel;
    }

    @Override
    protected void initialize() {
        CustomSettings settings = MainApplication.Companion.getDefaultSharedPreferences();
        // The id is created once and reused on later starts.
        if (settings.getString(Constants.RANDOM_USER_ID, null) == null) {
            settings.putString(Constants.RANDOM_USER_ID, UUID.randomUUID().toString());
        }
        // Counts every start: a first launch reads the default 0 and stores 1.
        settings.putInt(Constants.STARTUP_COUNTER, settings.getInteger(Constants.STARTUP_COUNTER, 0) + 1);
        Utils.connectService(this, ISelbevioServiceInterface.class.getName());
    }

    @Override
    protected void onSubscribeObserver() {
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        super.onServiceConnected(className, service);
        if (fetch_started) {
            return;
        }
        fetch_started = true;
        StartupDataCredentials credentials = new StartupDataCredentials(Utils.getUsername(), Utils.getPassword());
        new Thread(new StartupDataFetcher(this, new RunnableArg() {
            @Override
            public void run() {
                // The callback runs on the fetcher's thread, hence runOnUiThread. Any other result
                // leaves the splash screen open.
                if (getArgs()[0] == StartupDataFetcher.REQUEST_RESULT.OK) {
                    runOnUiThread(SplashActivity.this::openHome);
                }
            }
        }, credentials)).start();
    }

    private void openHome() {
        startActivity(new Intent(this, HomeActivity.class));
        // Finishing removes the splash screen, so going back from HomeActivity does not return to
        // it.
        finish();
    }
}
