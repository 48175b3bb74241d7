/*
 * Invisible activity that turns an action intent into a single command on the VPN, then finishes.
 * connect, cancel and disconnect use the running GoBackend.VpnService when there is one, and
 * otherwise make a new GoBackend from the application context and call it. stop and stopAll do
 * nothing when no service is running. Every command catches and logs its exceptions, so a failed
 * command still lets the activity close.
 */
package com.selbevio.android.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.selbevio.android.backend.GoBackend;
import com.selbevio.android.screen.splash.SplashActivity;
import com.selbevio.android.utils.Utils;

public class VpnProfileControlActivity extends AppCompatActivity {

    /**
     * Action strings that handleIntent compares against the incoming intent's action.
     */
    public static final String CONNECT="com.selbevio.android.action.CONNECT";
    public static final String DISCONNECT="com.selbevio.android.action.DISCONNECT";
    public static final String CANCEL="com.selbevio.android.action.CANCEL";
    public static final String STOP_FOREGROUND ="com.selbevio.android.action.STOP_FOREGROUND";
    public static final String STOP_ALL ="com.selbevio.android.action.STOP_ALL";


    private void connect() {
        GoBackend.logCurrentThread("VpnProfileControlActivity connect");
        try {
            GoBackend.VpnService vpnService = GoBackend.VpnService.getVpnService();
            if (vpnService != null) {
                vpnService.connect();
            } else {
                GoBackend.Log("VpnProfileControlActivity", "connect create instance");
                new GoBackend(getApplicationContext()).connect();
            }
        } catch (Exception e) {
            GoBackend.Log("VpnProfileControlActivity", e.toString());
            e.printStackTrace();
        }
    }

    private void cancel() {
        GoBackend.logCurrentThread("VpnProfileControlActivity cancel");
        try {
            GoBackend.VpnService vpnService = GoBackend.VpnService.getVpnService();
            if (vpnService != null) {
                vpnService.cancel();
            } else {
                GoBackend.Log("VpnProfileControlActivity", "cancel create instance");
                new GoBackend(getApplicationContext()).cancel();
            }
        } catch (Exception e) {
            GoBackend.Log("VpnProfileControlActivity", e.toString());
            e.printStackTrace();
        }
    }

    private void disconnect() {
        GoBackend.logCurrentThread("VpnProfileControlActivity disconnect");
        try {
            GoBackend.VpnService vpnService = GoBackend.VpnService.getVpnService();
            if (vpnService != null) {
                // Passes false to disconnect on both the service path and the fallback path, so
                // the two behave alike.
                vpnService.disconnect(false);
            } else {
                GoBackend.Log("VpnProfileControlActivity", "disconnect create instance");
                new GoBackend(getApplicationContext()).disconnect(false);
            }
        } catch (Exception e) {
            GoBackend.Log("VpnProfileControlActivity", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Unlike connect, cancel and disconnect, there is no fallback here; with no running service
     * the call only logs the thread.
     */
    private void stop() {
        GoBackend.logCurrentThread("VpnProfileControlActivity stop");
        try {
            GoBackend.VpnService vpnService = GoBackend.VpnService.getVpnService();
            if (vpnService != null) {
                vpnService.stop(false);
            }
        } catch (Exception e) {
            GoBackend.Log("VpnProfileControlActivity", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Like stop, this only acts on a running service.
     */
    private void stopAll() {
        GoBackend.logCurrentThread("VpnProfileControlActivity stopAll");
        try {
            GoBackend.VpnService vpnService = GoBackend.VpnService.getVpnService();
            if (vpnService != null) {
                vpnService.stopAll();
            }
        } catch (Exception e) {
            GoBackend.Log("VpnProfileControlActivity", e.toString());
            e.printStackTrace();
        }
    }

    private void handleIntent() {
        Intent intent=getIntent();
        if(DISCONNECT.equals(intent.getAction())){
            disconnect();
        } else if(CONNECT.equals(intent.getAction())){
            // CONNECT goes through only when the license is accepted and VPN permission is held;
            // otherwise SplashActivity opens and no connect is tried.
            if(Utils.isLicenseAccepted() && Utils.hasVpnPermission()) {
                connect();
            } else{
                Intent splashScreen = new Intent(this, SplashActivity.class);
                // Needed because the splash screen is started from the application context rather
                // than from this activity.
                splashScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(splashScreen);
            }
        } else if(CANCEL.equals(intent.getAction())){
            cancel();
        } else if(STOP_FOREGROUND.equals(intent.getAction())){
            stop();
        } else if(STOP_ALL.equals(intent.getAction())){
            stopAll();
        }
        // Finishes after every action, including unknown ones, so the activity never stays
        // visible.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Sends the launch intent through the same path as later deliveries, so it reaches
        // handleIntent.
        onNewIntent(getIntent());
    }

    @Override
    protected void onDestroy () {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent (Intent intent){
        super.onNewIntent(intent);
        handleIntent();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
    }
}
