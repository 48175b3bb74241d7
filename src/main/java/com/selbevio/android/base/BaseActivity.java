/*
 * Gives every screen shared dialog handling, service commands and the rating prompt. onCreate
 * loads native libraries, sets the layout and dialog manager, then runs the subclass hooks
 * initialize and onSubscribeObserver. Only a HomeActivity also registers local broadcast
 * receivers, binds the service and opens a billing client, all released in onDestroy. The service
 * binding, the dialog flags, the instance count and the rating values are static and shared by
 * every instance. connect, cancel and disconnect call the bound interface on the main looper,
 * falling back to launching VpnProfileControlActivity with an action when no binding exists or the
 * call throws.
 */
package com.selbevio.android.base;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.selbevio.android.ISelbevioServiceInterface;
import com.selbevio.android.MainApplication;
import com.selbevio.android.R;
import com.selbevio.android.backend.GoBackend;
import com.selbevio.android.payment.Subscriptions;
import com.selbevio.android.screen.home.HomeActivity;
import com.selbevio.android.tasks.StartupDataFetcher;
import com.selbevio.android.ui.VpnProfileControlActivity;
import com.selbevio.android.util.SharedLibraryLoader;
import com.selbevio.android.utils.Utils;
import com.selbevio.android.widget.dialogManager.DialogManager;
import com.selbevio.android.widget.dialogManager.DialogManagerImpl;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.ThreadLocalRandom;

public abstract class BaseActivity<VM extends BaseViewModel>
  extends AppCompatActivity
  implements BaseView, ServiceConnection {

  /**
   * Count of live instances, raised in onCreate and lowered in onDestroy; onDestroy uses it to
   * detect the last one.
   */
  private static int instances;

  /**
   * Set by onServiceConnected and cleared by onServiceDisconnected; while null, commands go to
   * VpnProfileControlActivity as intents.
   */
  public static ISelbevioServiceInterface binding = null;

  private DialogManager dialogManager;
  /**
   * At most one of these is true after showLoading or showDisconnecting. They record which dialog
   * is up, so that later calls switch or retitle it instead of opening a second one.
   */
  private static boolean is_loading_visible, is_disconnecting_visible;

  private CompositeDisposable compositeDisposable = new CompositeDisposable();

  private Handler mHandler;

  private BillingClient billingClient = null;

  /**
   * 0 means no id has been chosen yet; see getLocalHelperSessionId.
   */
  private static int local_helper_session_id = 0;

  /**
   * Last rating value stored by setLastRatingStars; 0 until then.
   */
  private static int last_stars = 0;

  private void addListenForMessage(String filter) {
    LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
      new IntentFilter(filter));
  }

  private void baseObserver() {
    // Loading changes are observed without effect; errors open a warning with an empty title and
    // the throwable's message.
    getViewModel().isLoading.observe(this, isShowing -> {});
    getViewModel()
      .showError.observe(this, aThrowable ->
        showAlertDialog("", aThrowable.getMessage())
      );
  }

  public void cancel() {
    // Without a binding the command goes to VpnProfileControlActivity as an intent action. With a
    // binding, the call is posted to the main looper, and the same intent is the fallback if it
    // throws.
    if (binding == null) {
      sendIntent("com.selbevio.android.action.CANCEL");
      return;
    }

    mHandler.post(
      new Runnable() {
        @Override
        public void run() {
          try {
            binding.cancel();
          } catch (Exception ex) {
            GoBackend.Log("BaseActivity", ex.toString());
            ex.printStackTrace();
            sendIntent("com.selbevio.android.action.CANCEL");
          }
        }
      }
    );
  }

  /**
   * Same binding-or-intent pattern as cancel, with the CONNECT action.
   */
  public void connect() {
    if (binding == null) {
      sendIntent("com.selbevio.android.action.CONNECT");
      return;
    }

    mHandler.post(
      new Runnable() {
        @Override
        public void run() {
          try {
            binding.connect();
          } catch (Exception ex) {
            GoBackend.Log("BaseActivity", ex.toString());
            ex.printStackTrace();
            sendIntent("com.selbevio.android.action.CONNECT");
          }
        }
      }
    );
  }

  /**
   * Same pattern again, with the DISCONNECT action.
   */
  public void disconnect() {
    if (binding == null) {
      sendIntent("com.selbevio.android.action.DISCONNECT");
      return;
    }

    mHandler.post(
      new Runnable() {
        @Override
        public void run() {
          try {
            binding.disconnect();
          } catch (Exception ex) {
            GoBackend.Log("BaseActivity", ex.toString());
            ex.printStackTrace();
            sendIntent("com.selbevio.android.action.DISCONNECT");
          }
        }
      }
    );
  }

  private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Only HomeActivity registers this receiver, for the three actions handled here; any other
      // action is ignored.
      switch (intent.getAction()) {
        case "com.selbevio.android.LOADING_CLOSE_CLICKED":
          // The extra defaults to false, which onCancelLoadingDialog treats as closing the
          // disconnecting dialog, not as cancelling the connection.
          boolean close = intent.getBooleanExtra(
            "com.selbevio.android.SHOW_CLOSE_BUTTON",
            false
          );
          onCancelLoadingDialog(close);
          break;
        case "com.selbevio.android.action.SET_ERROR_VIEW_BASE_ACTIVITY":
          String content = intent.getStringExtra(
            "com.selbevio.android.action.TEXT_ERROR_VIEW_BASE_ACTIVITY"
          );
          String title = intent.getStringExtra(
            "com.selbevio.android.action.TITLE_ERROR_VIEW_BASE_ACTIVITY"
          );
          showAlertDialog(title, content);
          break;
        case "com.selbevio.android.CHECK_IF_DISPLAY_RATING":
          displayRatingIfNecessary();
          break;
      }
    }
  };

  private void displayRatingIfNecessary() {
    int location_change_counter = MainApplication.Companion
      .getDefaultSharedPreferences()
      .getInteger("com.selbevio.android.LOCATION_CHANGE_COUNTER", 0);
    int startup_counter = MainApplication.Companion
      .getDefaultSharedPreferences()
      .getInteger("com.selbevio.android.STARTUP_COUNTER", 0);
    long rating_displayed_timestamp = MainApplication.Companion
      .getDefaultSharedPreferences()
      .getLong("com.selbevio.android.RATING_DISPLAYED_UNIX_TIME", 0);
    boolean did_cancel = MainApplication.Companion
      .getDefaultSharedPreferences()
      .getBoolean("com.selbevio.android.DID_CANCEL_RATING", false);
    // Thresholds arrive from startup data as strings, and a non-numeric value makes
    // Integer.valueOf throw NumberFormatException. -1 is the fallback and disables the matching
    // rule.
    int minimum_app_runs = Integer.valueOf(
      StartupDataFetcher.getValueStartup(
        "showAfterRunNumber",
        "-1"
      )
    );
    int minimum_timeinterval = Integer.valueOf(
      StartupDataFetcher.getValueStartup(
        "displayNotOftenThanDays",
        "-1"
      )
    );
    int minimum_location_changes = Integer.valueOf(
      StartupDataFetcher.getValueStartup(
        "showAfterLocationChangeNumber",
        "-1"
      )
    );
    int spam_after_days = Integer.valueOf(
      StartupDataFetcher.getValueStartup(
        "showEveryDayIfDidntFillFeedback",
        "-1"
      )
    );
    int reset_after_days = Integer.valueOf(
      StartupDataFetcher.getValueStartup(
        "resetAllAfterDays",
        "-1"
      )
    );

    // An interval below 1, including the -1 fallback, turns the rating prompt off entirely.
    if (minimum_timeinterval < 1) {
      GoBackend.Log("Rating", "exit");
      return;
    }

    long unix_current_time = System.currentTimeMillis() / 1000L;
    long time_diff = unix_current_time - rating_displayed_timestamp;
    // Times are in seconds: with displayNotOftenThanDays set to 7, the prompt waits 604800 s after
    // the stored display time.
    if (time_diff < minimum_timeinterval * 24 * 60 * 60) {
      // Inside the quiet period, a cancelled prompt can return every spam_after_days. Example:
      // last shown 2 days ago with spam 1 day gives 172800 >= 86400, so the stored time moves
      // forward by 86400 s, not to now, and the prompt shows. showRating then clears
      // DID_CANCEL_RATING, so the prompt repeats only after another cancel.
      if (did_cancel && spam_after_days != -1) {
        if (time_diff >= spam_after_days * 24 * 60 * 60) {
          MainApplication.Companion
            .getDefaultSharedPreferences()
            .putLong(
              "com.selbevio.android.RATING_DISPLAYED_UNIX_TIME",
              rating_displayed_timestamp + (spam_after_days * 24 * 60 * 60)
            );
          GoBackend.Log("Rating", "Display rating didn't fill feedback");
          showRating(false);
        }
      }
      // Reached whether or not the repeat was shown; the counter rules below are never checked
      // during the quiet period.
      GoBackend.Log(
        "Rating",
        "ignore - too often " +
        String.valueOf(unix_current_time) +
        "  " +
        String.valueOf(rating_displayed_timestamp)
      );
      return;
    }

    // Location changes take precedence over app runs. Only the rule that fires has its counter
    // reset, and showRating(true) stamps the current time, which starts a new quiet period.
    if (
      location_change_counter >= minimum_location_changes &&
      minimum_location_changes != -1
    ) {
      MainApplication.Companion
        .getDefaultSharedPreferences()
        .putInt("com.selbevio.android.LOCATION_CHANGE_COUNTER", 0);
      GoBackend.Log("Rating", "Display rating location change");
      showRating(true);
    } else if (startup_counter >= minimum_app_runs && minimum_app_runs != -1) {
      MainApplication.Companion
        .getDefaultSharedPreferences()
        .putInt("com.selbevio.android.STARTUP_COUNTER", 0);
      GoBackend.Log("Rating", "Display rating startup");
      showRating(true);
    } else if (reset_after_days != -1) {
      if (
        time_diff >= (reset_after_days * 24 * 60 * 60) &&
        rating_displayed_timestamp > 0
      ) {
        GoBackend.Log("Rating", "reset all");
        MainApplication.Companion
          .getDefaultSharedPreferences()
          .putInt("com.selbevio.android.STARTUP_COUNTER", 0);
        MainApplication.Companion
          .getDefaultSharedPreferences()
          .putInt("com.selbevio.android.LOCATION_CHANGE_COUNTER", 0);
        MainApplication.Companion
          .getDefaultSharedPreferences()
          .putLong("com.selbevio.android.RATING_DISPLAYED_UNIX_TIME", 0);
        MainApplication.Companion
          .getDefaultSharedPreferences()
          .putBoolean("com.selbevio.android.DID_CANCEL_RATING", false);
      }
    }
    GoBackend.Log("Rating", "no condition met");
  }

  public static int getLastStars() {
    return last_stars;
  }

  public static int getLocalHelperSessionId() {
    // Picked lazily in 1..9999, because nextInt's upper bound is exclusive. The value therefore
    // never returns to 0, and the id stays fixed for the life of the process.
    if (BaseActivity.local_helper_session_id == 0) {
      BaseActivity.local_helper_session_id =
        ThreadLocalRandom.current().nextInt(1, 10000);
    }
    return BaseActivity.local_helper_session_id;
  }

  public abstract int getLayoutId();

  public abstract VM getViewModel();

  @Override
  public void hideLoading() {
    // The dialog manager is called only when a tracked dialog is up.
    if (is_loading_visible || is_disconnecting_visible) {
      dialogManager.hideLoading();
      is_loading_visible = false;
      is_disconnecting_visible = false;
    }
  }

  protected abstract void initialize();

  @Override
  public void launchDisposable(Disposable disposable) {
    compositeDisposable.add(disposable);
  }

  private void onCancelLoadingDialog(boolean close) {
    // true means the user closed the loading dialog, so the pending connection is cancelled;
    // otherwise only the disconnecting flag is cleared.
    if (close) {
      is_loading_visible = false;
      GoBackend.Log("GUI", "onCancelLoadingDialog");
      cancel();
    } else {
      is_disconnecting_visible = false;
    }
  }

  @Override
  public void onError(Integer stringResId) {
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Firebase failures are logged and startup continues.
    try {
      FirebaseApp.initializeApp(getApplicationContext());
      FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
    } catch (Exception ex) {
      GoBackend.Log("Firebase", ex.toString());
    }

    // Native libraries are loaded before super.onCreate, so they are present before initialize and
    // other subclass code run.
    SharedLibraryLoader.loadSharedLibrary(
      this.getApplicationContext(),
      "tuxlerservice"
    );
    SharedLibraryLoader.loadSharedLibrary(
      this.getApplicationContext(),
      "wg-go"
    );

    if (Utils.isDevBuildVariant()) {
      GoBackend.InitSSLLib();
    }

    instances++;
    super.onCreate(savedInstanceState);
    setContentView(getLayoutId());
    dialogManager = new DialogManagerImpl(this);
    // Commands posted by connect, cancel and disconnect run on this main-looper handler.
    mHandler = new Handler(Looper.getMainLooper());

    // initialize runs before baseObserver, which calls getViewModel, so anything initialize sets
    // up is ready when it is used.
    initialize();
    baseObserver();
    onSubscribeObserver();

    if (this instanceof HomeActivity) {
      addListenForMessage("com.selbevio.android.LOADING_CLOSE_CLICKED");
      addListenForMessage("com.selbevio.android.action.SET_ERROR_VIEW_BASE_ACTIVITY");
      addListenForMessage("com.selbevio.android.CHECK_IF_DISPLAY_RATING");
      // Sent after the receivers are registered, so this first rating check reaches this
      // activity's own receiver.
      LocalBroadcastManager
        .getInstance(this)
        .sendBroadcast(new Intent("com.selbevio.android.CHECK_IF_DISPLAY_RATING"));

      // Passes this activity, the ServiceConnection that onDestroy later unbinds;
      // onServiceConnected then fills binding.
      Utils.connectService(this, ISelbevioServiceInterface.class.getName());
      // Kept so that onDestroy can close it.
      billingClient = Subscriptions.waitForInAppMessages(this);
    }
  }

  @Override
  protected void onDestroy() {
    // When the last instance is destroyed, VpnProfileControlActivity is asked to stop the
    // foreground state. An instance destroyed for a configuration change is replaced at once.
    if (instances == 1 && !isChangingConfigurations()) {
      Intent stopIntent = new Intent(
        getApplicationContext(),
        VpnProfileControlActivity.class
      );
      stopIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      stopIntent.setAction("com.selbevio.android.action.STOP_FOREGROUND");
      startActivity(stopIntent);
    }

    // Decremented after the last-instance check above, which is why that check tests for 1 and not
    // 0.
    instances--;
    // Disposes all Rx work added through launchDisposable.
    compositeDisposable.clear();
    dialogManager.hideWarning();
    dialogManager.hideLoading();
    dialogManager.onRelease();
    dialogManager.onReleaseWarning();
    super.onDestroy();

    if (this instanceof HomeActivity) {
      // Only HomeActivity shows the loading dialogs; with this one gone, the next opens its own.
      is_loading_visible = false;
      is_disconnecting_visible = false;
      getApplicationContext().unbindService(this);
      LocalBroadcastManager
        .getInstance(this)
        .unregisterReceiver(mMessageReceiver);
      Subscriptions.closeBillingClient(billingClient);
      billingClient = null;
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Stores the new intent so that later getIntent calls see it instead of the one that created
    // the activity.
    setIntent(intent);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  public void onServiceConnected(ComponentName className, IBinder service) {
    // binding is static, so the connection made by HomeActivity serves every screen.
    binding = ISelbevioServiceInterface.Stub.asInterface(service);
  }

  public void onServiceDisconnected(ComponentName componentName) {
    // From here on, commands fall back to intents until the service connects again.
    binding = null;
  }

  protected abstract void onSubscribeObserver();

  private void sendIntent(String str) {
    Intent vpnIntent = new Intent(
      getApplicationContext(),
      VpnProfileControlActivity.class
    );
    vpnIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // The action string is the only data VpnProfileControlActivity receives.
    vpnIntent.setAction(str);
    startActivity(vpnIntent);
  }

  public static void setLastRatingStars(int stars) {
    BaseActivity.last_stars = stars;
  }

  private void showRating(boolean update_timestamp) {
    // false is passed for the repeat after a cancelled prompt, so the stored time keeps the value
    // displayRatingIfNecessary already moved it to.
    if (update_timestamp) {
      MainApplication.Companion
        .getDefaultSharedPreferences()
        .putLong(
          "com.selbevio.android.RATING_DISPLAYED_UNIX_TIME",
          System.currentTimeMillis() / 1000L
        );
    }
    // Every display clears the cancel flag; the DISPLAY_RATING broadcast is what asks for the
    // prompt.
    MainApplication.Companion
      .getDefaultSharedPreferences()
      .putBoolean("com.selbevio.android.DID_CANCEL_RATING", false);
    LocalBroadcastManager
      .getInstance(this)
      .sendBroadcast(new Intent("com.selbevio.android.DISPLAY_RATING"));
  }

  @Override
  public void showAlertDialog(String title, String message) {
    // Closes any loading or disconnecting dialog and clears its flag before the warning opens.
    hideLoading();
    dialogManager.showWarning(title, message);
  }

  public void showDisconnecting() {
    // An open loading dialog is switched to disconnecting text with no cancel button; with no
    // dialog, a fresh one opens; with one already up, it is retitled. Example: when loading is
    // visible, switchLoading runs and sets the flag, so changeText and showCancel(false) follow as
    // well.
    String str = getResources().getString(R.string.txt_disconnecting);
    if (is_loading_visible) {
      is_loading_visible = false;
      is_disconnecting_visible = true;
      dialogManager.switchLoading(str, false);
    }
    if (!is_disconnecting_visible) {
      is_disconnecting_visible = true;
      dialogManager.showDisconnecting(str);
      return;
    }
    dialogManager.changeText(str);
    dialogManager.showCancel(false);
  }

  @Override
  public void showLoading(String str, boolean cancel) {
    // A null text is replaced by the lost-connection string.
    if (str == null) {
      str = getResources().getString(R.string.txt_has_lost_connect_vpn);
    }

    // Mirror of showDisconnecting: a disconnecting dialog is switched to loading, and because the
    // loading flag is now set, it is then retitled and given the requested cancel state; with no
    // dialog, a new one opens.
    if (is_disconnecting_visible) {
      is_disconnecting_visible = false;
      is_loading_visible = true;
      dialogManager.switchLoading(str, cancel);
    }

    if (!is_loading_visible) {
      is_loading_visible = true;
      dialogManager.showLoading(str, cancel);
    } else {
      dialogManager.changeText(str);
      dialogManager.showCancel(cancel);
    }
  }
}
