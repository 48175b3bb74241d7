/*
 * Bound service whose binder lets another process push VPN state, quit requests, premium status
 * and purchase-restore results into this app's UI layer. Binder calls arrive on binder threads, so
 * each method posts its work to the shared main-thread handler, and MainApplication, Subscriptions
 * and the local broadcasts are only touched on the main thread. The service keeps no per-client
 * state: every bind gets a fresh binder, and all binders share one handler.
 */
package com.selbevio.android.ui;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selbevio.android.IGuiInterface;
import com.selbevio.android.MainApplication;
import com.selbevio.android.backend.GoBackend;
import com.selbevio.android.payment.Subscriptions;
import com.selbevio.android.utils.Utils;

import java.util.Map;

public class GuiService extends Service {

    /**
     * Static nested class, so a binder holds no reference to the service instance that created it.
     */
    private static class GuiServiceBinder extends IGuiInterface.Stub {

        @Override
        public void quitApp(){
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    GoBackend.logCurrentThread("GUI SERVICE quitApp");
                    GoBackend.Log("GuiService", "GuiService:quitApp()");
                    MainApplication.Companion.quitApp();
                }
            });
        }
        @Override
        public void stateChanged(String value){
            // Read at once: reading sets StateError's shared last VPN result, which a later read
            // of this older state would otherwise set back.
            GoBackend.StateError stateError=(GoBackend.StateError) Utils.StringToObject(value);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    GoBackend.logCurrentThread("GUI SERVICE stateChanged");
                    MainApplication.Companion.setState(stateError);
                }
            });
        }

        @Override
        public void setPremium(boolean is_premium, Map info) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    GoBackend.logCurrentThread("GUI SERVICE setPremium");
                    // The premium flag is stored before the PREMIUM_CHANGED broadcast goes out, so
                    // receivers read the new value.
                    Subscriptions.setPremiumInternal(is_premium,info);
                    LocalBroadcastManager.getInstance(MainApplication.Companion.getContext()).sendBroadcast(new Intent("com.selbevio.android.PREMIUM_CHANGED"));
                    GoBackend.Log("GuiService", "GuiService:setPremium(...) is_premium:"+(is_premium ? "true" : "false")+" info: "+info.get("play_store_payload"));
                }
            });
        }

        @Override
        public void     restorePurchasesResult(int restore_result) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    GoBackend.logCurrentThread("GUI SERVICE restorePurchasesResult");
                    // The raw int goes into the intent's "result" extra, and receivers map it back
                    // to a value themselves.
                    Intent intent=new Intent("com.selbevio.android.RESTORE_PURCHASE_RESULT_GUI");
                    intent.putExtra("result",restore_result);
                    LocalBroadcastManager.getInstance(MainApplication.Companion.getContext()).sendBroadcast(intent);
                    // restore_result must be an ordinal of Subscriptions.RestoreResult; it is
                    // turned back into an enum value only for the log text.
                    GoBackend.Log("GuiService", "GuiService:restorePurchasesResult() result:"+Subscriptions.RestoreResult.values()[restore_result]);
                }
            });
        }
    }
    /**
     * Created when the class loads and bound to the main looper, which lets the static binder post
     * to the UI thread.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public IBinder onBind(Intent intent) {
        GoBackend.Log("GuiService", "onBind()");
        return new GuiServiceBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Starting the service by command does nothing, and the system will not recreate it after
        // killing it.
        return START_NOT_STICKY;
    }
}
