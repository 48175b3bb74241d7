/*
 * Receives intents that report a new VPN state or ask the app to quit, passes each to the
 * application, and closes straight away. onCreate sends the launch intent through onNewIntent, so
 * the first launch and any later delivery both reach handleIntent.
 */
package com.selbevio.android.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.selbevio.android.MainApplication;
import com.selbevio.android.backend.GoBackend;

public class GuiReceiver extends AppCompatActivity {

    public static final String STATE_CHANGED = "com.selbevio.android.action.STATE_CHANGED";
    public static final String STATE = "com.selbevio.android.action.STATE";

    public static final String QUIT_APP = "com.selbevio.android.action.QUIT_APP";
    private void handleIntent(Intent intent) {
        // The state arrives as a parcelable under the STATE extra and is handed to MainApplication
        // before it is logged.
        if(STATE_CHANGED.equals(intent.getAction())){
            GoBackend.StateError stateError=intent.getParcelableExtra(STATE);
            MainApplication.Companion.setState(stateError);
            GoBackend.Log("GuiReceiver", "handleIntent:"+stateError.getState().toString()+" time:"+stateError.getTimeCreated()+" id:"+stateError.getId());
        } else if(QUIT_APP.equals(intent.getAction())){
            MainApplication.Companion.quitApp();
            GoBackend.Log("GuiReceiver", "handleIntent:"+intent.getAction().toString());
        }
        // Finishes for every action, including unknown ones, so the activity never stays on
        // screen.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        onNewIntent(getIntent());
    }

    @Override
    protected void onDestroy () {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent (Intent intent){
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
    }
}
