/*
 * Runs a VPN tunnel on Android through native libraries and keeps the app's connection state,
 * notification and background sharing service in step with it. GoBackend queues connect and
 * disconnect routines as background workers: connect fetches a server and its configs, starts the
 * tunnel, waits for a handshake, then keeps watching the handshake age and reconnects when it gets
 * too old. The nested VpnService is the platform VPN service; its onCreate builds the GoBackend
 * owner and completes the static future that the connect path waits on, and it relays GUI binder
 * calls and local broadcasts to that owner. Static state such as current_state, last_task and
 * vpnresult_tmp is changed inside Utils.runOnMainThread blocks, while the long loops run on worker
 * threads. Each state change goes through setCurrentState to the notification and then to the
 * bound GUI or, with none bound, to an activity intent; StateError carries the state across Parcel
 * and serialization.
 */
package com.selbevio.android.backend;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;
import android.system.OsConstants;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.selbevio.android.IGuiInterface;
import com.selbevio.android.ISelbevioServiceInterface;
import com.selbevio.android.MainApplication;
import com.selbevio.android.R;
import com.selbevio.android.config.Config;
import com.selbevio.android.config.InetNetwork;
import com.selbevio.android.config.Peer;
import com.selbevio.android.data.RunnableArg;
import com.selbevio.android.payment.Subscriptions;
import com.selbevio.android.screen.splash.SplashActivity;
import com.selbevio.android.tasks.StartupDataFetcher;
import com.selbevio.android.tasks.VPNRequestResult;
import com.selbevio.android.ui.GuiReceiver;
import com.selbevio.android.ui.GuiService;
import com.selbevio.android.ui.VpnProfileControlActivity;
import com.selbevio.android.util.BackendAsyncWorker;
import com.selbevio.android.util.SharedLibraryLoader;
import com.selbevio.android.utils.Utils;
import com.selbevio.util.NonNullForAll;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * One instance is created per VpnService onCreate and held as that service's static owner; most
 * instance methods delegate the blocking work to worker threads and the bookkeeping to the main
 * thread.
 */
@NonNullForAll
public final class GoBackend {
    /**
     * Channel id shared by createNotificationChannel and every notification that buildNotification
     * creates.
     */
    public static final String NOTIFICATION_CHANNEL = "com.selbevio.android.tunnel.VPN_STATE_NOTIFICATION";
    public static final String TAG = "GoBackend";
    /**
     * Same id for startForeground and for the notify call in setCurrentState, so each state change
     * replaces the foreground notification instead of adding a second one.
     */
    private static final int VPN_STATE_NOTIFICATION_ID = 1;
    /**
     * Handle of the periodic sharing check; it is cancelled and set to null before a new one is
     * scheduled, so at most one check is pending.
     */
    private static ScheduledFuture scheduledFuture = null;
    /**
     * A single thread, so two sharing checks never run at the same time.
     */
    private static final ScheduledExecutorService sharingScheduler = Executors.newSingleThreadScheduledExecutor();
    public static Subscriptions subscriptions = new Subscriptions();
    /**
     * Completed with the running service by VpnService.onCreate and onStartCommand, and swapped
     * for a fresh incomplete future in onDestroy so that the next start waits again.
     */
    private static GhettoCompletableFuture<VpnService> vpnService = new GhettoCompletableFuture<>();
    /**
     * Starts as DISABLED with -1 for both error string ids, which means no error text is attached.
     */
    private static StateError current_state = new StateError(State.DISABLED, -1, -1);
    public static Map<String, String> startupParameters = new HashMap<>();
    /**
     * Only read and written on the main thread, and always through a copy made by the
     * VPNRequestResult copy constructor.
     */
    private static VPNRequestResult vpnresult_tmp = null;
    /**
     * Guards startServiceT_ and stopServiceT_ so each only acts when the flag says the opposite
     * state; the periodic check compares it against Utils.shouldShare.
     */
    private static boolean tux_service_started = false;
    /**
     * Queue of connect and disconnect workers; the head is the one that runs, and later entries
     * wait until postAsyncTask removes the finished head.
     */
    private static List<BackendAsyncWorker> last_task = new ArrayList<>();
    public static String tunnel_name = "SelbevioVPN";
    /**
     * Set by the first crash report so that later reports return without logging or exiting again.
     */
    public static boolean was_added_crash = false;
    private Context context;
    /**
     * Deferred speed update set by updateVPNSpeed while connecting; setCurrentState runs it after
     * every state change until it clears itself.
     */
    private Runnable adjust_vpn_speed = null;
    /**
     * When set, state changes are pushed to this service's bound GUI; when null, setCurrentState
     * falls back to starting GuiReceiver with an intent.
     */
    private VpnService state_callback = null;
    private int check_handshakeEverySeconds = 60; // handshake check interval, in seconds
    /**
     * Handle returned by wgTurnOn for the live tunnel, or -1 when no tunnel is up;
     * setStateDisconnected uses -1 to skip turning off.
     */
    private int currentTunnelHandle = -1;

    /**
     * Loads the native libraries and creates the notification channel before anything can post a
     * notification on it.
     */
    public GoBackend(Context context) {
        this.context = context;
        LoadLibs(context);
        createNotificationChannel();
        Log("initlibs", "libraries loaded");
    }

    public static native String FetchWebsite(String url, int timeout, String content_type, String post_data, int port, String prot_str, int try_num, boolean follow);

    private static native String FetchWebFinal(String url, int timeout, String content_type, String post_data, int port, String prot_str, int try_num, boolean follow);

    private static native void InitSSLLibFinal();

    public static native void InitSSLLib();

    /**
     * Crash entry point labelled DEFER in the recorded exception; CallGoLangErrorSignal is the
     * same path labelled SIGNAL.
     */
    public static void CallGoLangError(String msg) {
        CallGoLangErrorAll(msg, false);
    }

    /**
     * Handles only the first call: it logs the message, sends it and a labelled exception to
     * Crashlytics, sleeps 3 seconds and ends the process with status 1. Because was_added_crash is
     * set first, any later call skips all of this.
     */
    private static void CallGoLangErrorAll(String msg, boolean _signal) {
        if (!was_added_crash) {
            was_added_crash = true;
            String crash_msg = "libwg-go library crashed: " + msg;
            LogS("golangcrash", "golangcrash:" + crash_msg);
            FirebaseCrashlytics.getInstance().log(crash_msg);
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException("GoLang e(" + (_signal ? "SIGNAL" : "DEFER") + ")"));
            Utils.Sleep(3000);
            Log("GOservice", "GoBackend service is dying");
            System.exit(1);
        }
    }

    public static void CallGoLangErrorSignal(String msg) {
        CallGoLangErrorAll(msg, true);
    }

    /**
     * Private bridges such as this one hand their arguments unchanged to the matching Final native
     * method and return its result.
     */
    private static String fetch_web_bridge(String url, int timeout, String content_type, String post_data, int port, String prot_str, int try_num, boolean follow) {
        return FetchWebFinal(url, timeout, content_type, post_data, port, prot_str, try_num, follow);
    }

    private static void init_open_ssl_bridge() {
        InitSSLLibFinal();
    }

    /**
     * Sends a message from the native side into the same LogS path as Java logging, under the
     * NATIVEMESSAGE tag.
     */
    private static void print_c(String msg) {
        LogS("NATIVEMESSAGE", msg);
    }

    private static String lock_server_native_bridge(String server, String serverhash, String phone_mac, String pk) {
        return lockServerNativeFinal(server, serverhash, phone_mac, pk);
    }

    private static String unlock_server_native_bridge(String server, String auth_key, String phone_mac, String pk, String wg_conf) {
        return unlockServerNativeFinal(server, auth_key, phone_mac, pk, wg_conf);
    }

    public static void LogS(String tag, String msg) {
    }

    /**
     * Every log call in this class goes through here to LogS, including those from the nested
     * service.
     */
    public static void Log(String tag, String msg) {
        LogS(tag, msg);
    }

    public static native void setUsernameAndPassword(String username, String password);

    public static native String lockServerNative(String server, String serverhash, String phone_mac, String pk);

    private static native String lockServerNativeFinal(String server, String serverhash, String phone_mac, String pk);

    public static native String unlockServerNative(String server, String auth_key, String phone_mac, String pk, String wg_conf);

    private static native String unlockServerNativeFinal(String server, String auth_key, String phone_mac, String pk, String wg_conf);

    public static native String getServerHost();

    public static native void wgEnableLogger();

    private static native int wgGetSocketV4(int handle);

    private static native int wgGetSocketV6(int handle);

    private static native int wgTurnOn(String ifName, int tunFd, String settings);

    private static native void wgTurnOff(int handle);

    private static native String wgVersion();

    private static native String wgGetConfig(int handle);

    private static native void startServiceT(String username, String password);

    private static native void stopServiceT();

    /**
     * Clears the flag whenever it was set, but calls the native stop only in the dev build
     * variant; the log line is written in both cases.
     */
    public static void stopServiceT_() {
        if (tux_service_started) {
            tux_service_started = false;
            if (Utils.isDevBuildVariant()) {
                stopServiceT();
            }
            Log("share", "stopServiceT() native stopped");
        }
    }

    /**
     * Mirror of stopServiceT_: sets the flag once, and the native start runs only in the dev build
     * variant.
     */
    private static void startServiceT_(String username, String password) {
        if (!tux_service_started) {
            tux_service_started = true;
            if (Utils.isDevBuildVariant()) {
                startServiceT(username, password);
            }
            Log("share", "startServiceT() native started IS_PREMIUM:false");
        }
    }

    /**
     * Both libraries are loaded before wgEnableLogger, which is a native method and needs its
     * library present. Called from both the constructor and VpnService.onCreate.
     */
    public static void LoadLibs(Context ctx) {
        SharedLibraryLoader.loadSharedLibrary(ctx, "tuxlerservice");
        SharedLibraryLoader.loadSharedLibrary(ctx, "wg-go");
        wgEnableLogger();
    }

    public static void logCurrentThread(String message) {
        Log("ThreadMonitor", message + " thread_id: " + Utils.getCurrentThreadId());
    }

    /**
     * Looks the key up in startupParameters on the main thread and returns the stored value, or
     * expected_result_value when the key is absent. For example, before any startup values arrive,
     * getBadHandshakeTimeout gets its default of "7200".
     */
    public static String getValueStartup(final String key, final String expected_result_value) {
        return (String) Utils.runOnMainThread(new RunnableArg() {
            public void run() {
                setArgs(expected_result_value);
                String ret = GoBackend.startupParameters.get(key);
                if (ret != null) {
                    setArgs(ret);
                }
            }
        }).getArgs()[0];
    }

    /**
     * Applies a state change on the main thread and reports whether it counts as unchanged. A
     * changed state is stored, shown in the notification, pushed to the GUI, and then may clear
     * the previous server config. For example DISABLED to CONNECTING clears it, CONNECTING to
     * CONNECTING_CANCEL does not, and any move to CONNECTED leaves it alone.
     */
    public void setCurrentState(State state, final boolean showNotification, final int error_string_resource_id, final int error_string_resource_id_text) {
        boolean notchanged = (Boolean) Utils.runOnMainThread(new RunnableArg() {
            public void run() {
                setArgs(false);
                Log("GoBackend", "setCurrentState:" + state.toString());
                State old_state = current_state.state;
                // Setting the same state again does nothing: no new StateError, no notification
                // and no GUI update.
                if (old_state == state) {
                    setArgs(true);
                    return;
                }
                // A new StateError takes the next id and the current time, so the GUI can tell two
                // reports of the same state apart.
                current_state = new StateError(state, error_string_resource_id, error_string_resource_id_text);
                Log("GoBackend", "mShowNotification:" + current_state.getState().toString());
                ((NotificationManager) GoBackend.this.context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(VPN_STATE_NOTIFICATION_ID, GoBackend.buildNotification(false, GoBackend.this.context));
                Log("GoBackend", "send CurrentState:" + state.toString() + " time:" + current_state.getTimeCreated() + " id:" + String.valueOf(current_state.getId()));
                // A bound GUI gets the change through the service callback; otherwise GuiReceiver
                // is started as a new task with the state attached as a parcelable extra.
                if (GoBackend.this.state_callback != null) {
                    GoBackend.this.state_callback.stateChanged();
                } else {
                    Intent intent = new Intent(GoBackend.this.context, GuiReceiver.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction("com.selbevio.android.action.STATE_CHANGED");
                    intent.putExtra("com.selbevio.android.action.STATE", (Parcelable) current_state);
                    GoBackend.this.context.startActivity(intent);
                }
                // The deferred speed update from updateVPNSpeed runs here on each change and
                // decides from the new state whether to act or clear itself.
                if (GoBackend.this.adjust_vpn_speed != null) {
                    GoBackend.this.adjust_vpn_speed.run();
                }
                // Moving between CONNECTING and CONNECTING_CANCEL is treated as unchanged, so the
                // config chosen for the current attempt is not cleared mid-attempt.
                if ((old_state == State.CONNECTING || old_state == State.CONNECTING_CANCEL) && (state == State.CONNECTING || state == State.CONNECTING_CANCEL)) {
                    setArgs(true);
                }
            }
        }).getArgs()[0];
        // Runs after the main thread block returns, so clearOldConfig works with the state already
        // stored.
        if (!notchanged) {
            switch (state) {
                case CONNECTING:
                case CONNECTING_CANCEL:
                case DISCONNECTING:
                case DISABLED:
                case CANCELLED:
                    clearOldConfig();
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Stores a copy, or null, so later changes to the caller's object do not reach the stored
     * result.
     */
    private void setLastVpnResult(final VPNRequestResult vpnresult) {
        Utils.runOnMainThread(new RunnableArg() {
            public void run() {
                GoBackend.vpnresult_tmp = vpnresult != null ? new VPNRequestResult(vpnresult) : null;
            }
        });
    }

    /**
     * Returns a fresh copy of the stored result, or null if none is stored.
     */
    private VPNRequestResult getLastVpnResult() {
        return (VPNRequestResult) Utils.runOnMainThread(new RunnableArg() {
            public void run() {
                setArgs(GoBackend.vpnresult_tmp != null ? new VPNRequestResult(GoBackend.vpnresult_tmp) : null);
            }
        }).getArgs()[0];
    }

    public void setStateCallback(VpnService _this) {
        this.state_callback = _this;
    }

    private StateError getCurrentState() {
        return current_state;
    }

    /**
     * Schedules a check every minute, first after one minute, on the single sharing thread. Each
     * check runs on the main thread and starts or stops the native sharing service whenever
     * Utils.shouldShare differs from tux_service_started.
     */
    private static void startListeningForBatteryWifiChanges() {
        Log("share", "startListeningForBatteryWifiChanges()");
        if (scheduledFuture != null) {
            scheduledFuture.cancel(false);
            scheduledFuture = null;
        }
        scheduledFuture = sharingScheduler.scheduleAtFixedRate(new Runnable() {
            public void run() {
                Utils.runOnMainThread(new RunnableArg() {
                    public void run() {
                        // Example: shouldShare true and the service stopped starts it, unless the
                        // user is premium, in which case only a log line is written; shouldShare
                        // false and the service running stops it.
                        if (Utils.shouldShare() != GoBackend.tux_service_started) {
                            GoBackend.Log("share", "state changed");
                            if (GoBackend.tux_service_started) {
                                GoBackend.Log("share", "stopService");
                                GoBackend.stopServiceT_();
                            } else if (Subscriptions.getPremium(null)) {
                                GoBackend.Log("share", "startService disabled IS_PREMIUM:true");
                            } else {
                                GoBackend.Log("share", "startService");
                                GoBackend.startServiceT_(Utils.getUsername(), Utils.getPassword());
                            }
                        }
                    }
                });
            }
        }, 1, 1, TimeUnit.MINUTES);
    }

    /**
     * Cancels the periodic check without interrupting a running one and stops the native sharing
     * service if it runs.
     */
    private static void stopListeningForBatteryWifiChanges() {
        Log("share", "stopListeningForBatteryWifiChanges()");
        Utils.runOnMainThread(new RunnableArg() {
            public void run() {
                if (GoBackend.scheduledFuture != null) {
                    GoBackend.scheduledFuture.cancel(false);
                    GoBackend.scheduledFuture = null;
                }
                if (GoBackend.tux_service_started) {
                    GoBackend.stopServiceT_();
                }
            }
        });
    }

    /**
     * Sends the STOP_FOREGROUND action to the service, which then stops itself in onStartCommand.
     * Without force, nothing is sent while the state is CONNECTED, CONNECTING or
     * CONNECTING_CANCEL.
     */
    public void stop(boolean force) {
        State state = getCurrentState().getState();
        if (force || (state != State.CONNECTED && state != State.CONNECTING && state != State.CONNECTING_CANCEL)) {
            Log("GoBackend", "context.startService stop");
            Intent _intent = new Intent(this.context, VpnService.class);
            _intent.setAction("com.selbevio.android.action.STOP_FOREGROUND");
            this.context.startService(_intent);
        }
    }

    /**
     * When connected, reconnects at once through tryAdjustSpeed if a last server result exists.
     * While connecting, it stores a runnable that setCurrentState runs later; in any other state
     * it does nothing.
     */
    public void updateVPNSpeed(final boolean premium) {
        logCurrentThread("updateVPNSpeed");
        State state = getCurrentState().getState();
        VPNRequestResult vpnr;
        if (state == State.CONNECTED) {
            vpnr = getLastVpnResult();
            if (vpnr != null) {
                tryAdjustSpeed(premium, vpnr);
            }
        } else if (state == State.CONNECTING || state == State.CONNECTING_CANCEL) {
            // The runnable waits through CONNECTING states, drops itself on DISCONNECTING,
            // DISABLED or CANCELLED, and on any other state (CONNECTED) drops itself and
            // reconnects once.
            this.adjust_vpn_speed = new Runnable() {
                public void run() {
                    switch (GoBackend.this.getCurrentState().getState()) {
                        case CONNECTING:
                        case CONNECTING_CANCEL:
                            return;
                        case DISCONNECTING:
                        case DISABLED:
                        case CANCELLED:
                            GoBackend.this.adjust_vpn_speed = null;
                            return;
                        default:
                            GoBackend.this.adjust_vpn_speed = null;
                            VPNRequestResult vpnresult = GoBackend.this.getLastVpnResult();
                            if (vpnresult != null) {
                                GoBackend.this.tryAdjustSpeed(premium, vpnresult);
                            }
                            return;
                    }
                }
            };
        }
    }

    /**
     * Builds the notification for the current state. The private version carries action buttons
     * and embeds a public version built by calling this again with isPublicVersion true; that call
     * adds no actions and does not recurse.
     */
    private static Notification buildNotification(boolean isPublicVersion, Context context) {
        logCurrentThread("GoBackend buildNotification");
        State state = current_state.getState();
        // VISIBILITY_PUBLIC for the lock-screen copy, and VISIBILITY_PRIVATE for the full one.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL).setSmallIcon(R.drawable.ic_notification_disconnected).setCategory(NotificationCompat.CATEGORY_SERVICE).setVisibility(isPublicVersion ? NotificationCompat.VISIBILITY_PUBLIC : NotificationCompat.VISIBILITY_PRIVATE);
        // Arguments 0, 0 and false remove any progress bar from the notification.
        builder.setProgress(0, 0, false);
        int title = R.string.state_connecting;
        int action_string_id = R.string.disconnect;
        String action = "";
        boolean action_add = false;
        boolean action_add_close = false;
        Log("GoBackend", "buildNotification: " + state.toString());
        // CONNECTED gets a Disconnect action and a running chronometer; CONNECTING_CANCEL gets a
        // Cancel action; DISCONNECTING, DISABLED and CANCELLED get Connect plus a Close action;
        // CONNECTING gets no action.
        switch (state) {
            case CONNECTED:
                title = R.string.state_connected;
                builder.setColor(ContextCompat.getColor(context, R.color.success_text));
                builder.setSmallIcon(R.drawable.ic_notification);
                builder.setUsesChronometer(true);
                action_string_id = R.string.disconnect;
                action = "com.selbevio.android.action.DISCONNECT";
                action_add = true;
                action_add_close = false;
                break;
            case CONNECTING:
                title = R.string.state_connecting;
                break;
            case CONNECTING_CANCEL:
                builder.setColor(ContextCompat.getColor(context, R.color.warning_text));
                action = "com.selbevio.android.action.CANCEL";
                action_string_id = R.string.disconnect;
                action_add = true;
                action_add_close = false;
                break;
            case DISCONNECTING:
            case DISABLED:
            case CANCELLED:
                builder.setColor(ContextCompat.getColor(context, R.color.warning_text));
                action = "com.selbevio.android.action.CONNECT";
                action_string_id = R.string.connect;
                title = R.string.state_disabled;
                action_add = true;
                action_add_close = true;
                break;
            default:
                title = R.string.state_disabled;
                break;
        }
        builder.setContentTitle(context.getString(title));
        // Action buttons and the nested public version are only added to the private version, so
        // the lock-screen copy shows the title alone.
        if (!isPublicVersion) {
            if (action_add) {
                Intent intent = new Intent(context.getApplicationContext(), VpnProfileControlActivity.class);
                intent.setAction(action);
                // FLAG_IMMUTABLE is mandatory from API 31. The pending intents share request code 0
                // but differ in target or action, so they do not replace one another.
                PendingIntent contentIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, intent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0) | PendingIntent.FLAG_UPDATE_CURRENT);
                int icon = R.drawable.ic_notification_disconnected;
                String string = context.getString(action_string_id);
                builder.addAction(icon, string, contentIntent);
                if (action_add_close) {
                    Intent closeIntent = new Intent(context.getApplicationContext(), VpnProfileControlActivity.class);
                    closeIntent.setAction("com.selbevio.android.action.STOP_ALL");
                    PendingIntent closePendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, closeIntent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0) | PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.addAction(R.drawable.ic_notification_disconnected, context.getString(R.string.notification_close), closePendingIntent);
                }
            }
            builder.setContentText("");
            builder.setPublicVersion(buildNotification(true, context));
        }
        // Tapping the body opens SplashActivity in both the private and the public version.
        Intent splashIntent = new Intent(context.getApplicationContext(), SplashActivity.class);
        builder.setContentIntent(PendingIntent.getActivity(context.getApplicationContext(), 0, splashIntent, (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? 0 : PendingIntent.FLAG_IMMUTABLE) | PendingIntent.FLAG_UPDATE_CURRENT));
        return builder.build();
    }

    /**
     * Premium users get the native sharing service stopped. If a connection is live or in
     * progress, the speed update path reconnects it now or once connected.
     */
    public void premiumChanged(boolean premium) {
        logCurrentThread("GoBackend premiumChanged");
        if (premium) {
            Log("share", "premiumChanged:" + premium);
            stopServiceT_();
        }
        StateError cs = getCurrentState();
        if (cs != null) {
            switch (cs.getState()) {
                case CONNECTED:
                case CONNECTING:
                case CONNECTING_CANCEL:
                    updateVPNSpeed(premium);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Only reconnects when the state is CONNECTED; connect queues a new routine that cancels the
     * current one.
     */
    private void tryAdjustSpeed(boolean premium, VPNRequestResult vpnr) {
        if (getCurrentState().getState() == State.CONNECTED) {
            connect();
        }
    }

    /**
     * Clears the stored server config for the last result and forgets that result; with no stored
     * result it only logs.
     */
    public void clearOldConfig() {
        VPNRequestResult vpnr = getLastVpnResult();
        if (vpnr != null) {
            Utils.clearServerConfig(vpnr, this.context);
            Log("GoBackend", "clear old server: " + vpnr.getHostname());
            setLastVpnResult(null);
            return;
        }
        Log("GoBackend", "cannot clear old config null");
    }

    /**
     * Channels exist only from API 26, so older versions post to the id without a channel; low
     * importance keeps the permanent notification quiet.
     */
    private void createNotificationChannel() {
        logCurrentThread("GoBackend createNotificationChannel");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only from API 26.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL, this.context.getString(R.string.permanent_notification_name), NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(this.context.getString(R.string.permanent_notification_description));
            // VISIBILITY_SECRET keeps the notification off the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            this.context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    // 5% below the configured reconnect wait, unless that would not exceed 300 seconds
    private int getBadHandshakeTimeout() {
        // Example with the default 7200: 7200 minus 360 is 6840, which is above 300, so 6840
        // seconds is used. With a configured 300, 285 is not above 300, so the original 300 is
        // returned.
        int timeout_seconds_old = Integer.parseInt(getValueStartup("maxWaitTimeForUserToReconnect", String.valueOf(7200)));
        double t = timeout_seconds_old;
        int timeout_seconds = (int) (t - (0.05d * t));
        return timeout_seconds > 300 ? timeout_seconds : timeout_seconds_old;
    }

    /**
     * Starts the service and waits up to 4 seconds for it; a timeout is only logged here, because
     * setStateConnected waits again and turns a second timeout into a BackendException. Returns
     * true only when setStateConnected raised nothing.
     */
    private boolean connectInternal(final String config) {
        // The service is created on the main thread, so it is started and waited for here, on the
        // routine's thread, rather than only in setStateConnected, which waits on the main thread.
        if (!GoBackend.vpnService.isDone()) {
            startVpnService();
            try {
                GoBackend.vpnService.get(4, TimeUnit.SECONDS);
            } catch (Exception e) {
                Log("GoBackend", e.toString());
            }
        }
        // Any exception from parsing the config or building the tunnel leaves the result at false,
        // which makes the connect routine give up.
        return (Boolean) Utils.runOnMainThread(new RunnableArg() {
            public void run() {
                setArgs(false);
                try {
                    GoBackend.this.setStateConnected(Config.parse(config));
                    setArgs(true);
                } catch (Exception e) {
                    GoBackend.Log("GoBackend", e.toString());
                    e.printStackTrace();
                }
            }
        }).getArgs()[0];
    }

    /**
     * Uses startForegroundService, so the service must call startForeground soon after it is
     * created, which onCreate does.
     */
    private void startVpnService() {
        logCurrentThread("GoBackend startVpnService");
        Log("GoBackend", "Requesting to start VpnService");
        Log("GoBackend", "startForegroundService");
        ContextCompat.startForegroundService(this.context, new Intent(this.context, VpnService.class));
    }

    /**
     * Queues a new connect worker through runNowOrLater, which also asks every other queued worker
     * to stop. The worker loops until cancelled: it fetches a server, fetches its configs, tries
     * them in turn, waits for a handshake and, once connected, watches the handshake age.
     */
    public void connect() {
        logCurrentThread("GoBackend connect");
        Utils.runOnMainThread(new RunnableArg() {
            public void run() {
                final BackendAsyncWorker task2_h = new BackendAsyncWorker(new RunnableArg() {
                    public void run() {
                        BackendAsyncWorker task_h = (BackendAsyncWorker) getArgs()[0];
                        GoBackend.Log("ConnectRoutine", "STARTED connecting");
                        // Each pass starts in CONNECTING; from CONNECTED, DISABLED and other
                        // non-connecting states this clears the previous server's config before a
                        // new server is fetched.
                        do {
                            GoBackend.Log("ConnectRoutine", "start");
                            GoBackend.this.setCurrentState(State.CONNECTING, true, -1, -1);
                            GoBackend.Log("ConnectRoutine", "before VPNRequestResult vpnresult = Utils.getServerAddress(context);");
                            // A null result means no server was obtained; the else branch below
                            // then waits 5 seconds before the next pass.
                            VPNRequestResult vpnresult = Utils.getServerAddress(GoBackend.this.context);
                            GoBackend.Log("ConnectRoutine", "after VPNRequestResult vpnresult = Utils.getServerAddress(context);");
                            GoBackend.Log("ConnectRoutine", vpnresult == null ? "vpnresult = null" : "got vpnresult");
                            if (vpnresult != null && !task_h.isTaskCancelled()) {
                                // Stored before the config fetch, so a later state change can
                                // clear this server's config.
                                GoBackend.this.setLastVpnResult(vpnresult);
                                GoBackend.Log("ConnectRoutine", "before getServerConfig");
                                VPNRequestResult fresh_server_config_backup = Utils.getServerConfig(vpnresult, GoBackend.this.context);
                                GoBackend.Log("ConnectRoutine", fresh_server_config_backup == null ? "vpnresult getServerConfig = null" : "got vpnresult getServerConfig");
                                // The CONNECTING_CANCEL state gives the notification its Cancel
                                // action while the config request is in flight and while the
                                // tunnel comes up.
                                GoBackend.this.setCurrentState(State.CONNECTING_CANCEL, true, -1, -1);
                                // A missing config or a cancelled worker sleeps 1 second, then the
                                // do-while condition decides whether to try again.
                                if (fresh_server_config_backup == null || task_h.isTaskCancelled()) {
                                    GoBackend.Log("ConnectRoutine", "sleep 2");
                                    Utils.Sleep(1000, task_h);
                                } else {
                                    // Stored in StateError's static field so that every StateError
                                    // written to a parcel or stream carries this server result.
                                    StateError.setLastVpnResult(fresh_server_config_backup);
                                    String last_config = null;
                                    String first_config = fresh_server_config_backup.getConfig2();
                                    String second_config = fresh_server_config_backup.getConfig();
                                    GoBackend.Log("ConnectRoutine", "before loop check configs");
                                    // Tries getConfig2 first, then getConfig, then leaves the
                                    // loop; if neither brings a handshake within the wait below,
                                    // the outer loop fetches a server again.
                                    while (!task_h.isTaskCancelled()) {
                                        if (last_config == null) {
                                            GoBackend.Log("ConnectRoutine", "selected config first_config");
                                            last_config = first_config;
                                        } else if (last_config != first_config) {
                                            break;
                                        } else {
                                            GoBackend.Log("ConnectRoutine", "selected config second_config");
                                            last_config = second_config;
                                        }
                                        GoBackend.Log("ConnectRoutine", "before connectInternal");
                                        // A failed tunnel setup turns off any tunnel and ends the
                                        // routine, reporting DISABLED with the error strings
                                        // unless the worker was cancelled.
                                        if (!GoBackend.this.connectInternal(last_config)) {
                                            GoBackend.Log("ConnectRoutine", "connectInternal ERROR");
                                            GoBackend.this.setStateDisconnected();
                                            if (!task_h.isTaskCancelled()) {
                                                GoBackend.this.setCurrentState(State.DISABLED, true, R.string.txt_error_title, R.string.txt_error_text);
                                            }
                                            return;
                                        }
                                        GoBackend.Log("GoBackend", "after connectInternal");
                                        // Up to 10 handshake checks, 1 second apart; amount2 is
                                        // the count left after this check and is used for the next
                                        // pass.
                                        int amount = 10;
                                        GoBackend.Log("ConnectRoutine", "before loop check connected");
                                        while (true) {
                                            int amount2 = amount - 1;
                                            if (amount <= 0 || task_h.isTaskCancelled()) {
                                                break;
                                            }
                                            GoBackend.Log("ConnectRoutine", "waiting for handshake counter=" + Integer.toString(amount2) + " task canceled: false");
                                            try {
                                                long lastc = GoBackend.this.getLastHandshakeSecondsAgo();
                                                GoBackend.Log("ConnectRoutine", "before check handshake");
                                                if (lastc != -1) {
                                                    GoBackend.Log("ConnectRoutine", "after check handshake: " + lastc);
                                                    // A handshake no more than 60 seconds old counts as
                                                    // connected; -1 means the age could not be read and
                                                    // the check is retried.
                                                    if (lastc <= 60) {
                                                        GoBackend.Log("ConnectRoutine", "waitForHandshake !connected");
                                                        if (task_h.isTaskCancelled()) {
                                                            GoBackend.Log("ConnectRoutine", "worker canceled after handshake");
                                                            return;
                                                        }
                                                        // The worker is checked for cancellation just
                                                        // before, so a cancelled routine never reports
                                                        // CONNECTED.
                                                        GoBackend.this.setCurrentState(State.CONNECTED, true, -1, -1);
                                                        GoBackend.startListeningForBatteryWifiChanges();
                                                        // With the default 60 second interval this is 60000
                                                        // milliseconds between handshake checks while
                                                        // connected.
                                                        int check_interval_ms = GoBackend.this.check_handshakeEverySeconds * 1000;
                                                        int max_time = GoBackend.this.getBadHandshakeTimeout();
                                                        GoBackend.Log("ConnectRoutine", "before loop for disconnected");
                                                        // Runs until the worker is cancelled, for example by
                                                        // a newer connect or disconnect; an unreadable age
                                                        // or a failing check is logged and the loop
                                                        // continues.
                                                        while (!task_h.isTaskCancelled()) {
                                                            try {
                                                                lastc = GoBackend.this.getLastHandshakeSecondsAgo();
                                                                if (lastc != -1) {
                                                                    // Example with the default timeout: a handshake 6840
                                                                    // seconds old or more stops sharing and calls
                                                                    // connect, whose new worker cancels this one; this
                                                                    // routine then returns.
                                                                    if (lastc >= max_time) {
                                                                        GoBackend.Log("ConnectRoutine", "loop for disconnected handshake too old");
                                                                        GoBackend.stopListeningForBatteryWifiChanges();
                                                                        GoBackend.this.connect();
                                                                        return;
                                                                    }
                                                                    GoBackend.Log("ConnectRoutine", "loop for disconnected handshake ok");
                                                                } else {
                                                                    GoBackend.Log("ConnectRoutine", "loop for disconnected handshake null");
                                                                }
                                                            } catch (Exception e2) {
                                                                GoBackend.Log("GoBackend", e2.toString());
                                                                e2.printStackTrace();
                                                            }
                                                            Utils.Sleep(check_interval_ms, task_h);
                                                        }
                                                        // Leaving the watch loop after cancellation also
                                                        // stops the periodic sharing check and the native
                                                        // sharing service.
                                                        GoBackend.stopListeningForBatteryWifiChanges();
                                                        GoBackend.Log("ConnectRoutine", "after loop for disconnected");
                                                        return;
                                                    }
                                                }
                                            } catch (Exception e3) {
                                                GoBackend.Log("GoBackend", e3.toString());
                                                e3.printStackTrace();
                                            }
                                            GoBackend.Log("ConnectRoutine", "sleep 3");
                                            Utils.Sleep(1000, task_h);
                                            amount = amount2;
                                        }
                                        GoBackend.Log("ConnectRoutine", "after loop check connected");
                                    }
                                    GoBackend.Log("ConnectRoutine", "after loop check configs");
                                }
                            } else {
                                // No server was obtained: the state still shows the Cancel action,
                                // and the routine waits 5 seconds before asking again.
                                GoBackend.this.setCurrentState(State.CONNECTING_CANCEL, true, -1, -1);
                                GoBackend.Log("ConnectRoutine", "sleep 1");
                                Utils.Sleep(5000, task_h);
                            }
                            GoBackend.Log("timerevent", "connect()");
                        } while (!task_h.isTaskCancelled());
                        GoBackend.Log("ConnectRoutine", "after loop");
                        GoBackend.Log("GoBackend", "after connect loop");
                    }
                }, new RunnableArg() {
                    public void run() {
                        GoBackend.Log("ConnectRoutine", "FINISHED connect ROUTINE");
                        // The second argument given to this callback is the finished worker;
                        // removing it lets the next queued worker start.
                        GoBackend.this.postAsyncTask((BackendAsyncWorker) getArgs()[1]);
                    }
                });
                // Queued through runNowOrLater so that connect and disconnect routines run one at
                // a time.
                GoBackend.this.runNowOrLater(task2_h);
            }
        });
    }

    /**
     * Turns off the live tunnel on the main thread and resets the handle to -1; with no tunnel it
     * only logs a warning.
     */
    private void setStateDisconnected() {
        Utils.runOnMainThread(new RunnableArg() {
            public void run() {
                if (GoBackend.this.currentTunnelHandle == -1) {
                    Log.w(GoBackend.TAG, "tunnel == -1");
                    return;
                }
                GoBackend.Log("wgstateinfo", "wgTurnOff");
                GoBackend.wgTurnOff(GoBackend.this.currentTunnelHandle);
                GoBackend.this.currentTunnelHandle = -1;
                GoBackend.Log(GoBackend.TAG, "service stopped service id: " + String.valueOf(Thread.currentThread().getId()));
            }
        });
    }

    /**
     * Builds and starts the tunnel on the main thread, catching any exception there and throwing
     * it again on the calling thread. Requires user VPN consent and a running service within 4
     * seconds.
     */
    private void setStateConnected(final Config config) throws Exception {
        Exception exep = (Exception) Utils.runOnMainThread(new RunnableArg(this) {
            public void run() {
                int tunnel_handler;
                Exception exception;
                try {
                    // A non-null result from prepare means the user has not granted VPN consent,
                    // so nothing is built.
                    if (VpnService.prepare(GoBackend.this.context) != null) {
                        throw new BackendException(BackendException.Reason.VPN_NOT_AUTHORIZED);
                    }
                    if (!GoBackend.vpnService.isDone()) {
                        GoBackend.this.startVpnService();
                    }
                    VpnService service;
                    try {
                        // A timeout here becomes UNABLE_TO_START_VPN with the timeout attached as
                        // its cause.
                        service = GoBackend.vpnService.get(4, TimeUnit.SECONDS);
                    } catch (TimeoutException e2) {
                        exception = new BackendException(BackendException.Reason.UNABLE_TO_START_VPN);
                        exception.initCause(e2);
                        throw exception;
                    }
                    // The RunnableArg was built with this GoBackend as its argument, so the
                    // service's static owner becomes this instance.
                    service.setOwner((GoBackend) getArgs()[0]);
                    String goConfig = config.toWgUserspaceString();
                    android.net.VpnService.Builder builder = service.getBuilder();
                    builder.setSession(GoBackend.tunnel_name);
                    // Excluded apps bypass the tunnel and included apps are the only ones routed
                    // through it.
                    for (String excludedApplication : config.getInterface().getExcludedApplications()) {
                        builder.addDisallowedApplication(excludedApplication);
                        GoBackend.Log("excluded", excludedApplication);
                    }
                    for (String includedApplication : config.getInterface().getIncludedApplications()) {
                        builder.addAllowedApplication(includedApplication);
                        GoBackend.Log("excluded", includedApplication);
                    }
                    for (InetNetwork addr : config.getInterface().getAddresses()) {
                        builder.addAddress(addr.getAddress(), addr.getMask());
                    }
                    for (InetAddress dnsServer : config.getInterface().getDnsServers()) {
                        builder.addDnsServer(dnsServer.getHostAddress());
                    }
                    boolean sawDefaultRoute = false;
                    for (Peer peer : config.getPeers()) {
                        for (InetNetwork allowedIp : peer.getAllowedIps()) {
                            if (allowedIp.getMask() == 0) {
                                sawDefaultRoute = true;
                            }
                            builder.addRoute(allowedIp.getAddress(), allowedIp.getMask());
                        }
                    }
                    // Unless there is exactly one peer and it routes a default network, both IPv4
                    // and IPv6 are allowed, so an address family without routes is not blocked by
                    // the platform.
                    if (!sawDefaultRoute || config.getPeers().size() != 1) {
                        builder.allowFamily(OsConstants.AF_INET);
                        builder.allowFamily(OsConstants.AF_INET6);
                    }
                    // An interface without an MTU gets 1280.
                    builder.setMtu(config.getInterface().getMtu().orElse(1280));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        builder.setMetered(false);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Null makes the VPN follow the system default network as its underlying
                        // network.
                        service.setUnderlyingNetworks(null);
                    }
                    builder.setBlocking(true);
                    // establish returns null when the platform will not create the interface,
                    // which becomes TUN_CREATION_ERROR.
                    ParcelFileDescriptor tun = builder.establish();
                    if (tun == null) {
                        throw new BackendException(BackendException.Reason.TUN_CREATION_ERROR);
                    }
                    GoBackend.Log(GoBackend.TAG, "Go backend v" + GoBackend.wgVersion());
                    GoBackend.Log("wgstateinfo", "wgTurnOn");
                    // detachFd hands the file descriptor to the native side, so closing the
                    // wrapper right after does not close the tunnel device.
                    tunnel_handler = GoBackend.wgTurnOn(GoBackend.tunnel_name, tun.detachFd(), goConfig);
                    tun.close();
                    if (tunnel_handler < 0) {
                        throw new BackendException(BackendException.Reason.GO_ACTIVATION_ERROR_CODE, tunnel_handler);
                    }
                    // When a different tunnel was already up, it is turned off here, before the
                    // handle below is replaced; the old handle would be lost otherwise.
                    if (GoBackend.this.currentTunnelHandle == -1 || tunnel_handler == GoBackend.this.currentTunnelHandle) {
                        GoBackend.Log("ConnectRoutine", "CLOSE_TYPE: same tunnel handle");
                    } else {
                        GoBackend.Log("ConnectRoutine", "CLOSE_TYPE: Closing old tunnel");
                        GoBackend.this.setStateDisconnected();
                    }
                    GoBackend.this.currentTunnelHandle = tunnel_handler;
                    // Both tunnel sockets are protected so the tunnel's own traffic goes out on
                    // the underlying network instead of looping back into the VPN.
                    service.protect(GoBackend.wgGetSocketV4(tunnel_handler));
                    service.protect(GoBackend.wgGetSocketV6(tunnel_handler));
                    GoBackend.Log(GoBackend.TAG, "service started service id: " + String.valueOf(Thread.currentThread().getId()));
                } catch (Exception e) {
                    setException(e);
                }
            }
        }).getException();
        // Failures caught on the main thread come out here, on the caller's thread.
        if (exep != null) {
            throw exep;
        }
    }

    /**
     * Queues a worker that moves through DISCONNECTING, turns the tunnel off, and ends in
     * CANCELLED when cancelled is true or DISABLED otherwise. Queuing it asks any running connect
     * worker to stop.
     */
    public void disconnect(final boolean cancelled) {
        Utils.runOnMainThread(new RunnableArg() {
            public void run() {
                GoBackend.logCurrentThread("GoBackend disconnect");
                final BackendAsyncWorker new_task_h = new BackendAsyncWorker(new RunnableArg() {
                    public void run() {
                        try {
                            GoBackend.Log("ConnectRoutine", "STARTED disconnecting");
                            GoBackend.this.setCurrentState(State.DISCONNECTING, true, -1, -1);
                            GoBackend.this.setStateDisconnected();
                            GoBackend.this.setCurrentState(cancelled ? State.CANCELLED : State.DISABLED, true, -1, -1);
                        } catch (Exception e) {
                            GoBackend.Log("GoBackend", e.toString());
                            e.printStackTrace();
                        }
                    }
                }, new RunnableArg() {
                    public void run() {
                        GoBackend.Log("ConnectRoutine", "FINISHED disconnect ROUTINE");
                        GoBackend.this.postAsyncTask((BackendAsyncWorker) getArgs()[1]);
                    }
                });
                GoBackend.this.runNowOrLater(new_task_h);
            }
        });
    }

    /**
     * Reads the tunnel's key=value config from the native side and returns the current Unix time
     * minus last_handshake_time_sec, or -1 when there is no config or no such key. Example: a time
     * of 1000 and a value of 970 give 30.
     */
    public long getLastHandshakeSecondsAgo() {
        return (Long) Utils.runOnMainThread(new RunnableArg() {
            public void run() {
                Statistics stats = new Statistics();
                setArgs(-1L);
                String config = GoBackend.wgGetConfig(GoBackend.this.currentTunnelHandle);
                if (config != null) {
                    for (String line : config.split("\\n")) {
                        int idx = line.indexOf('=');
                        if (idx != -1) {
                            String key = line.substring(0, idx);
                            String val = line.substring(idx + 1);
                            int char1 = val.indexOf("\r\n");
                            int char2 = val.indexOf(10);
                            if (char1 != -1) {
                                val.substring(0, char1);
                            } else if (char2 != -1) {
                                val.substring(0, char2);
                            }
                            // The value stored is everything after the first equals sign on the
                            // line.
                            stats.add(key, line.substring(idx + 1));
                        }
                    }
                    List<String> v = stats.get("last_handshake_time_sec");
                    if (v != null && !v.isEmpty()) {
                        // Only the first value recorded for the key is used.
                        setArgs(Utils.getTimeUnix() - Long.parseLong(v.get(0)));
                    }
                }
            }
        }).getArgs()[0];
    }

    /**
     * Same as disconnect(true), so the final state is CANCELLED.
     */
    public void cancel() {
        Utils.runOnMainThread(new RunnableArg() {
            public void run() {
                GoBackend.Log("ConnectRoutine", "STARTED cancel");
                GoBackend.logCurrentThread("GoBackend cancel");
                GoBackend.this.disconnect(true);
            }
        });
    }

    /**
     * Removes the finished worker and starts the next queued one, if any, on a new single-thread
     * executor.
     */
    private void postAsyncTask(final BackendAsyncWorker task) {
        Utils.runOnMainThread(new RunnableArg() {
            public void run() {
                GoBackend.logCurrentThread("GoBackend postAsyncTask");
                GoBackend.last_task.remove(task);
                if (!GoBackend.last_task.isEmpty()) {
                    Executors.newSingleThreadExecutor().execute(GoBackend.last_task.get(0));
                }
            }
        });
    }

    /**
     * Adds the worker to the queue; it runs at once only when the queue was empty. Otherwise every
     * other queued worker is soft-cancelled, so the running routine winds down and the newest one
     * follows it in queue order.
     */
    private void runNowOrLater(final BackendAsyncWorker task_h) {
        Utils.runOnMainThread(new RunnableArg() {
            public void run() {
                GoBackend.logCurrentThread("GoBackend runNowOrLater");
                GoBackend.last_task.add(task_h);
                if (GoBackend.last_task.size() == 1) {
                    Executors.newSingleThreadExecutor().execute(task_h);
                    return;
                }
                for (BackendAsyncWorker task : GoBackend.last_task) {
                    if (task != task_h) {
                        task.softcancel();
                    }
                }
            }
        });
    }

    /**
     * The platform VPN service. It keeps itself and its GoBackend owner in static fields, exposes
     * a binder for the GUI process, and binds back to the GUI's interface to push state and
     * premium changes.
     */
    public static class VpnService extends android.net.VpnService implements ServiceConnection {
        /**
         * Set at the end of onCreate and cleared in onDestroy; the binder and the broadcast
         * receiver act through it.
         */
        private static VpnService _this;
        private static GoBackend owner;
        private Context context;
        private IGuiInterface binding = null;
        /**
         * Handles the two local broadcasts registered in onCreate: a premium change is pushed to
         * the GUI and to the owner, and a restore result is passed on to the GUI.
         */
        private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    case "com.selbevio.android.PREMIUM_CHANGED_SERVICE": {
                        GoBackend.logCurrentThread("BroadcastReceiver PREMIUM_CHANGED_SERVICE");
                        HashMap<String, String> prices = new HashMap<>();
                        boolean premium = Subscriptions.getPremium(prices);
                        // The price map is filled by Subscriptions.getPremium and sent with the
                        // premium flag.
                        VpnService._this.setPremium(premium, prices);
                        if (VpnService.owner != null) {
                            VpnService.owner.premiumChanged(premium);
                        }
                        break;
                    }
                    case "com.selbevio.android.RESTORE_PURCHASE_RESULT_SERVICE": {
                        GoBackend.logCurrentThread("BroadcastReceiver RESTORE_PURCHASE_RESULT_SERVICE");
                        int result = intent.getIntExtra("result", -1);
                        GoBackend.Log("PAYMENTS", "restore received: " + String.valueOf(result));
                        VpnService._this.restorePurchasesResult(result);
                        break;
                    }
                    default:
                        break;
                }
            }
        };

        private static void Log(String tag, String msg) {
            GoBackend.Log(tag, msg);
        }

        /**
         * Each call is run on the main thread and forwarded to the current service instance
         * through the static _this.
         */
        private static class SelbevioBinder extends ISelbevioServiceInterface.Stub {
            private SelbevioBinder() {
            }

            public void connectService() throws RemoteException {
                Utils.runOnMainThread(new RunnableArg() {
                    public void run() {
                        GoBackend.logCurrentThread("SelbevioBinder connectService");
                        VpnService._this.connectService();
                    }
                });
            }

            public void connect() {
                Utils.runOnMainThread(new RunnableArg() {
                    public void run() {
                        GoBackend.logCurrentThread("SelbevioBinder connect");
                        VpnService._this.connect();
                    }
                });
            }

            public void disconnect() {
                Utils.runOnMainThread(new RunnableArg() {
                    public void run() {
                        GoBackend.logCurrentThread("SelbevioBinder disconnect");
                        VpnService._this.disconnect(false);
                    }
                });
            }

            public void cancel() {
                Utils.runOnMainThread(new RunnableArg() {
                    public void run() {
                        GoBackend.logCurrentThread("SelbevioBinder cancel");
                        VpnService._this.disconnect(true);
                    }
                });
            }

            /**
             * Copies entries into startupParameters, skipping any whose key or value is null or
             * empty, then starts subscriptions and loads cached startup data, which can read those
             * parameters.
             */
            public void sendStartupValues(final Map startup_values) {
                Utils.runOnMainThread(new RunnableArg() {
                    public void run() {
                        GoBackend.logCurrentThread("SelbevioBinder sendStartupValues");
                        for (Object item : startup_values.entrySet()) {
                            Map.Entry entry = (Map.Entry) item;
                            String key = (String) entry.getKey();
                            String value = (String) entry.getValue();
                            if (!(key == null || key.isEmpty() || value == null || value.isEmpty())) {
                                GoBackend.startupParameters.put(key, value);
                            }
                        }
                        GoBackend.subscriptions.init();
                        StartupDataFetcher.loadDataFromCache();
                    }
                });
            }

            public void restorePurchases() {
                Utils.runOnMainThread(new RunnableArg() {
                    public void run() {
                        GoBackend.logCurrentThread("SelbevioBinder restorePurchases");
                        GoBackend.subscriptions.restorePurchases();
                    }
                });
            }

            public void setUsernamePassword(final String username, final String password) {
                Utils.runOnMainThread(new RunnableArg() {
                    public void run() {
                        if (Utils.isDevBuildVariant()) {
                            GoBackend.setUsernameAndPassword(username, password);
                        }
                    }
                });
            }
        }

        /**
         * Registers with the application's LocalBroadcastManager; onDestroy unregisters the same
         * receiver.
         */
        private void addListenForMessage(String action_name) {
            LocalBroadcastManager.getInstance(MainApplication.Companion.getContext()).registerReceiver(this.mMessageReceiver, new IntentFilter(action_name));
        }

        /**
         * Each bind gets a new binder, and all of them act on the same static service instance.
         */
        public IBinder onBind(Intent intent) {
            return new SelbevioBinder();
        }

        /**
         * Completes the service future as well, for starts that reach here; only the first
         * completion takes effect.
         */
        public int onStartCommand(Intent intent, int flags, int startId) {
            Log("GoBackend", "onStartCommand:" + (intent == null ? "null" : intent.getAction()));
            GoBackend.vpnService.complete(this);
            // START_NOT_STICKY, so the system does not recreate the service after killing it.
            // Completing the future again has no effect, since only the first value is kept.
            if (intent == null || !"com.selbevio.android.action.STOP_FOREGROUND".equals(intent.getAction())) {
                return START_NOT_STICKY;
            }
            // The STOP_FOREGROUND action makes the service stop itself, which leads to onDestroy.
            stopService(new Intent(this, VpnService.class));
            return START_NOT_STICKY;
        }

        /**
         * Tears down in order: unregister the receiver, stop the tunnel and sharing if a tunnel is
         * up, report DISABLED, reset the service future for the next start, unbind from the GUI,
         * and clear the static instance.
         */
        public void onDestroy() {
            GoBackend.logCurrentThread("onDestroy LocalBroadcastManager");
            LocalBroadcastManager.getInstance(MainApplication.Companion.getContext()).unregisterReceiver(this.mMessageReceiver);
            GoBackend.logCurrentThread("onDestroy after LocalBroadcastManager");

            GoBackend.logCurrentThread("onDestroy after stopSavingLogs");
            Log(GoBackend.TAG, "service destroyed service id: " + String.valueOf(Thread.currentThread().getId()));
            GoBackend.logCurrentThread("onDestroy before owner.currentTunnelHandle");
            // With a live tunnel, sharing is stopped before the tunnel is turned off.
            if (owner.currentTunnelHandle != -1) {
                GoBackend.stopListeningForBatteryWifiChanges();
                GoBackend.stopServiceT_();
                Log(GoBackend.TAG, "service stopped service id: " + String.valueOf(Thread.currentThread().getId()));
                Log("wgstateinfo", "wgTurnOff");
                GoBackend.wgTurnOff(owner.currentTunnelHandle);
            }
            GoBackend.logCurrentThread("onDestroy after owner.currentTunnelHandle");
            // The DISABLED state is set here, so the notification and GUI show the service as off.
            owner.setStateDisconnected();
            owner.setCurrentState(State.DISABLED, true, -1, -1);
            GoBackend.logCurrentThread("onDestroy after owner.setCurrentState");
            // A fresh future makes later connect attempts start the service and wait for the new
            // instance instead of using this destroyed one.
            GoBackend.vpnService = GoBackend.vpnService.newIncompleteFuture();
            GoBackend.logCurrentThread("onDestroy after vpnService.newIncompleteFuture");
            getApplicationContext().unbindService(this);
            GoBackend.logCurrentThread("onDestroy after unbindService");
            // Cleared before super.onDestroy, so binder calls that arrive afterwards no longer
            // reach this instance.
            _this = null;
            super.onDestroy();
        }

        /**
         * Creates the owner, completes the service future, and enters the foreground before
         * binding to the GUI and listening for broadcasts; Firebase setup failures are only
         * logged.
         */
        public void onCreate() {
            try {
                FirebaseApp.initializeApp(getApplicationContext());
                FirebaseCrashlytics fbinst = FirebaseCrashlytics.getInstance();
                fbinst.setCrashlyticsCollectionEnabled(true);
            } catch (Exception e) {
                GoBackend.Log("Firebase", e.toString());
            }
            this.context = getApplicationContext();
            // Libraries are loaded before the owner is built; the GoBackend constructor loads them
            // again.
            GoBackend.LoadLibs(this.context);
            super.onCreate();
            // Each service creation replaces the static owner with a new GoBackend.
            owner = new GoBackend(getApplicationContext());
            Log(GoBackend.TAG, "service created service id: " + String.valueOf(Thread.currentThread().getId()));
            // Wakes connect paths blocked on the future with this instance.
            GoBackend.vpnService.complete(this);
            Log(GoBackend.TAG, "VpnService startForeground");
            // startForeground must follow ContextCompat.startForegroundService within the system's
            // time limit. The id matches the id setCurrentState updates.
            startForeground(VPN_STATE_NOTIFICATION_ID, GoBackend.buildNotification(false, MainApplication.Companion.getContext()));
            // Binding to the GUI starts here; onServiceConnected later stores the binding and
            // pushes the current state.
            connectService();
            // Only now do binder calls and broadcasts reach this instance.
            _this = this;

            // Both broadcast actions share the one receiver.
            addListenForMessage("com.selbevio.android.PREMIUM_CHANGED_SERVICE");
            addListenForMessage("com.selbevio.android.RESTORE_PURCHASE_RESULT_SERVICE");
            GoBackend.logCurrentThread("onCreate");
        }

        /**
         * Sends the current state to the GUI as a string built by Utils.ObjectToString; with no
         * binding the call fails and the exception is only logged.
         */
        private void sendCurrentState() {
            GoBackend.logCurrentThread("sendCurrentState");
            try {
                this.binding.stateChanged(Utils.ObjectToString(getCurrentState()));
            } catch (Exception e) {
                Log("GoBackend", e.toString());
                e.printStackTrace();
            }
        }

        /**
         * Sends the premium flag with the prices that Subscriptions.getPremium fills in; failures
         * are logged and ignored.
         */
        private void sendCurrentStatePremium() {
            GoBackend.logCurrentThread("sendCurrentStatePremium");
            try {
                HashMap<String, String> prices = new HashMap<>();
                this.binding.setPremium(Subscriptions.getPremium(prices), prices);
            } catch (Exception e) {
                Log("GoBackend", e.toString());
                e.printStackTrace();
            }
        }

        /**
         * Returns null when the service has no owner yet.
         */
        public StateError getCurrentState() {
            return owner != null ? owner.getCurrentState() : null;
        }

        /**
         * Replaces the static owner; setStateConnected calls this with the GoBackend that is
         * building the tunnel.
         */
        public void setOwner(GoBackend _owner) {
            owner = _owner;
        }

        public void setPremium(boolean premium, Map<String, String> price_cache) {
            GoBackend.logCurrentThread("setPremium");
            try {
                this.binding.setPremium(premium, price_cache);
            } catch (Exception e) {
                Log("GoBackend", e.toString());
                e.printStackTrace();
            }
        }

        public void connect() {
            GoBackend.logCurrentThread("connect");
            if (owner != null) {
                owner.connect();
            }
        }

        public void disconnect(boolean cancelled) {
            GoBackend.logCurrentThread("disconnect");
            if (owner != null) {
                owner.disconnect(cancelled);
            }
        }

        public void cancel() {
            GoBackend.logCurrentThread("cancel");
            if (owner != null) {
                owner.cancel();
            }
        }

        public void stateChanged() {
            GoBackend.logCurrentThread("stateChanged");
            Log("ThreadMonitor", Utils.getStackTrace());
            sendCurrentState();
        }

        public void stop(boolean force) {
            GoBackend.logCurrentThread("stop");
            if (owner != null) {
                owner.stop(force);
            }
        }

        /**
         * Binds only when no GUI binding is held, so repeated calls do not bind twice.
         */
        private void connectService() {
            GoBackend.logCurrentThread("connectedService");
            if (this.binding == null) {
                Log("GoBackend", "called connectService()");
                Utils.connectService(this, IGuiInterface.class.getName());
            }
        }

        /**
         * Stops the service regardless of state, then closes the GUI.
         */
        public void stopAll() {
            GoBackend.logCurrentThread("stopAll");
            stop(true);
            quitGui();
        }

        /**
         * With a bound GUI, asks it to quit through the binder; otherwise starts GuiReceiver with
         * the QUIT_APP action as a new task.
         */
        public void quitGui() {
            GoBackend.logCurrentThread("quitGui");
            if (this.binding != null) {
                try {
                    this.binding.quitApp();
                    return;
                } catch (Exception e) {
                    Log("GoBackend", e.toString());
                    e.printStackTrace();
                    return;
                }
            }
            Intent intent = new Intent(this.context, GuiReceiver.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("com.selbevio.android.action.QUIT_APP");
            this.context.startActivity(intent);
        }

        /**
         * Returns a new platform VpnService.Builder each call; setStateConnected takes one per
         * tunnel it builds.
         */
        public Builder getBuilder() {
            return new Builder();
        }

        public static VpnService getVpnService() {
            return _this;
        }

        public void restorePurchasesResult(int result) {
            GoBackend.logCurrentThread("restorePurchases");
            try {
                this.binding.restorePurchasesResult(result);
            } catch (Exception e) {
                Log("GoBackend", e.toString());
                e.printStackTrace();
            }
        }

        /**
         * Only the GUI service's connection is handled. It stores the binding, pushes state and
         * premium at once, and makes the owner send later state changes here instead of starting
         * an activity.
         */
        public void onServiceConnected(ComponentName className, IBinder service) {
            if (className.getClassName().equals(GuiService.class.getName())) {
                GoBackend.Log("GOservice", "onGuiServiceConnected");
                GoBackend.logCurrentThread("onServiceConnected");
                this.binding = IGuiInterface.Stub.asInterface(service);
                sendCurrentState();
                sendCurrentStatePremium();
                GoBackend goBackend = owner;
                if (goBackend != null) {
                    goBackend.setStateCallback(this);
                }
            }
        }

        /**
         * Clears the owner's callback first, so state changes go back to the activity intent
         * before the binding is dropped.
         */
        public void onServiceDisconnected(ComponentName className) {
            if (className.getClassName().equals(GuiService.class.getName())) {
                GoBackend.Log("GOservice", "onGuiServiceDisconnected");
                GoBackend.logCurrentThread("onServiceDisconnected");
                GoBackend goBackend = owner;
                if (goBackend != null) {
                    goBackend.setStateCallback(null);
                }
                this.binding = null;
            }
        }

        public void onTaskRemoved(Intent rootIntent) {
            Log("GoBackend", "onTaskRemoved");
        }
    }


    /**
     * Connection states, each with a fixed integer code used in parcels.
     */
    public enum State {
        DISABLED(1),
        CONNECTING(2),
        CONNECTED(3),
        DISCONNECTING(4),
        CANCELLED(5),
        CONNECTING_CANCEL(6);
        
        /**
         * Filled once in the static block, mapping each code to its constant.
         */
        private static HashMap<Integer, State> map;
        private int value;

        static {
            map = new HashMap<>();
            State[] values = values();
            int i = 0;
            while (i < values.length) {
                map.put(values[i].value, values[i]);
                i++;
            }
        }

        private State(int value) {
            this.value = value;
        }

        /**
         * Returns null for a code with no constant, for example 7; a StateError read from such a
         * parcel gets a null state.
         */
        public static State valueOf(int pageType) {
            return map.get(pageType);
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * Snapshot of the state and its error string ids, sent to the GUI as a parcel or as a
     * serialized string. Both forms also carry the static last server result, and reading either
     * form overwrites that static field.
     */
    public static class StateError implements Parcelable, Serializable {
        public static final Creator<StateError> CREATOR = new Creator<StateError>() {
            public StateError createFromParcel(Parcel in) {
                return new StateError(in);
            }

            public StateError[] newArray(int size) {
                return new StateError[size];
            }
        };
        /**
         * Shared counter; every constructor call takes the current value and increments it.
         */
        private static int id = 0;
        /**
         * Static, so it is written next to every instance and is the same for all of them.
         */
        private static VPNRequestResult last_vpn = null;
        private int error_string_resource_id;
        private int error_string_resource_id_text;
        private int myid;
        private State state;
        private long time_created = -1;

        public int describeContents() {
            return 0;
        }

        public StateError(State _state, int _error_string_resource_id, int _error_string_resource_id_text) {
            // Time is stored in whole seconds since the epoch.
            this.myid = id++;
            this.time_created = System.currentTimeMillis() / 1000;
            this.state = _state;
            this.error_string_resource_id = _error_string_resource_id;
            this.error_string_resource_id_text = _error_string_resource_id_text;
        }

        private StateError(Parcel in) {
            this.myid = in.readInt();
            this.time_created = in.readLong();
            this.state = State.valueOf(in.readInt());
            this.error_string_resource_id = in.readInt();
            this.error_string_resource_id_text = in.readInt();
            // Reading a parcel replaces the shared last result for all instances.
            last_vpn = in.readParcelable(VPNRequestResult.class.getClassLoader());
        }

        /**
         * The static last result is not covered by default serialization, so it is written after
         * the instance fields and read back in the same order.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            out.defaultWriteObject();
            out.writeObject(last_vpn);
        }

        private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
            in.defaultReadObject();
            last_vpn = (VPNRequestResult) in.readObject();
        }

        public int getId() {
            return this.myid;
        }

        public State getState() {
            return this.state;
        }

        public Long getTimeCreated() {
            return this.time_created;
        }

        /**
         * The write order here must match the read order in the Parcel constructor: id, time,
         * state code, both error ids, last result.
         */
        public void writeToParcel(Parcel parcel, int flag) {
            parcel.writeInt(this.myid);
            parcel.writeLong(this.time_created);
            parcel.writeInt(this.state.getValue());
            parcel.writeInt(this.error_string_resource_id);
            parcel.writeInt(this.error_string_resource_id_text);
            parcel.writeParcelable(last_vpn, 0);
        }

        public int getErrorStringTitleId() {
            return this.error_string_resource_id;
        }

        public int getErrorStringTextId() {
            return this.error_string_resource_id_text;
        }

        public static void setLastVpnResult(VPNRequestResult last_vpn_param) {
            last_vpn = last_vpn_param;
        }

        public VPNRequestResult getLastVpnResult() {
            return last_vpn;
        }
    }

    // Minimal completable future: the first completed value is handed to a FutureTask that waiters block on
    private static final class GhettoCompletableFuture<V> {
        /**
         * The queue holds at most one value, so only the first complete call succeeds.
         */
        private final LinkedBlockingQueue<V> completion;
        private final FutureTask<V> result;

        private GhettoCompletableFuture() {
            this.completion = new LinkedBlockingQueue<>(1);
            Objects.requireNonNull(this.completion);
            // The task just returns the queued value; running it once releases every thread
            // blocked in get.
            this.result = new FutureTask(new Callable() {
                public final Object call() {
                    return GhettoCompletableFuture.this.completion.peek();
                }
            });
        }

        /**
         * Runs the task only when the value was accepted, so waiters receive the first value and
         * later calls return false.
         */
        public boolean complete(V value) {
            boolean offered = this.completion.offer(value);
            if (offered) {
                this.result.run();
            }
            return offered;
        }

        public V get() throws ExecutionException, InterruptedException {
            return this.result.get();
        }

        public V get(long timeout, TimeUnit unit) throws ExecutionException, InterruptedException, TimeoutException {
            return this.result.get(timeout, unit);
        }

        /**
         * Done as soon as a value sits in the queue, even if get has not been called yet.
         */
        public boolean isDone() {
            return !this.completion.isEmpty();
        }

        /**
         * Returns a new empty future; onDestroy replaces the static field with it so the next
         * service start can complete it again.
         */
        public GhettoCompletableFuture<V> newIncompleteFuture() {
            return new GhettoCompletableFuture<>();
        }
    }
}
