/*
 * Full-screen, non-cancelable dialog that shows the license text, with a spinner while the text
 * loads. The constructor builds and shows the dialog in spinner mode. loadLicenseFile reads the
 * cached license on a background thread and appends it to the text view in blocks on the main
 * thread, then swaps the spinner for the loaded layout. setEventHandler wires the close, accept
 * and cancel buttons so each one dismisses the dialog and passes an EVENT to the caller's
 * RunnableArg. The dismissed flag is shared between the background loader, the main-thread
 * runnables and the button handlers, and it stops view updates once the dialog is gone.
 */
package com.selbevio.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.selbevio.android.MainApplication;
import com.selbevio.android.R;
import com.selbevio.android.backend.GoBackend;
import com.selbevio.android.data.RunnableArg;
import com.selbevio.android.utils.Utils;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LicenseDialog extends Dialog {
    /**
     * The outcome handed to the RunnableArg given to setEventHandler; there is one value per
     * button.
     */
    public enum EVENT {
        CANCEL,
        ACCEPT,
        CLOSE
    }
    /**
     * One full turn from 0 to 360 degrees around the view's own center, because both pivots are at
     * half of the view's size.
     */
    private RotateAnimation rotate = new RotateAnimation(0,360,Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);
    private ConstraintLayout holder_loaded;
    private ConstraintLayout rotate_holder;
    private TextView license_text;
    /**
     * A single worker thread, so repeated loadLicenseFile calls run one after another and never
     * interleave their appends.
     */
    private ExecutorService executor=Executors.newSingleThreadExecutor();
    /**
     * Set before dismissal; runnables already queued check it so they do not touch the views of a
     * closed dialog.
     */
    private boolean dismissed=false;

    public LicenseDialog(Activity owner) {
        super(owner);
        setContentView(R.layout.layout_license_dialog);
        String text=MainApplication.Companion.getContext().getString(R.string.txt_accept_license)+
                "\n"+MainApplication.Companion.getContext().getString(R.string.txt_accept_license1);
        ((AppCompatTextView) this.findViewById(R.id.ivLicenseMessage)).setText(text);
        AppCompatImageView rotate_view = (AppCompatImageView)findViewById(R.id.license_loading_image);
        this.holder_loaded =(ConstraintLayout) findViewById(R.id.license_loaded_layout);
        this.rotate_holder =(ConstraintLayout) findViewById(R.id.license_loading_layout);
        this.license_text =(TextView) findViewById(R.id.licenseid);
        this.license_text.setMovementMethod(new ScrollingMovementMethod());
        this.rotate_holder.setVisibility(View.VISIBLE);
        this.holder_loaded.setVisibility(View.GONE);
        this.rotate.setDuration(1000);
        this.rotate.setRepeatCount(Animation.INFINITE);
        this.rotate.setInterpolator(new LinearInterpolator());
        rotate_view.startAnimation(this.rotate);
        this.rotate_holder.setVisibility(View.VISIBLE);
        // Stretches the dialog window to fill the screen in both directions.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Back and outside taps cannot close the dialog, so it can only end through the three
        // buttons.
        setCancelable(false);
        // Shown from the constructor, so callers only need to create it, then call setEventHandler
        // and loadLicenseFile.
        show();
    }

    /**
     * Marks the dialog as dismissed before closing it, so pending appends stop, and then runs the
     * handler with the chosen EVENT on the click's thread.
     */
    private void setResult(final RunnableArg onResult, EVENT result){
        this.dismissed=true;
        dismiss();
        onResult.setArgs(result);
        onResult.run();
    }

    /**
     * Closes the dialog at most once, and also stops any loading still running from updating the
     * views.
     */
    public void dismiss_(){
        if(!dismissed){dismiss();}
        dismissed=true;
    }

    public void loadLicenseFile(){
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {

                    // An empty cached value splits into a single empty string, so one block
                    // holding only a newline is appended.
                    List<String> chunks = Arrays.asList(GoBackend.getValueStartup("license_cached","").split(System.lineSeparator()));
                    int i=0, l= chunks.size();
                    // append the license text to the view in blocks of 300 lines
                    while (i < l) {
                        String text="";
                        // The counter i carries over between blocks; 650 lines give blocks of 300,
                        // 300 and 50, and n resets for each block.
                        for(int n=0;n<300 && i<l;i++,n++){
                           text+=chunks.get(i)+"\n";
                        }
                        // The block is copied into a final local so the anonymous runnable can
                        // capture it while text is reassigned.
                        final String t=text;
                        Utils.runOnMainThread(new RunnableArg() {
                            @Override
                            public void run() {
                                try {
                                    if(!dismissed){
                                        license_text.append(t);
                                    }
                                } catch (Exception e) {
                                    GoBackend.Log("LicenseDialog", e.toString());
                                }
                            }
                        });
                    }

                    // Handed to runOnMainThread after every text block, so the spinner is swapped
                    // out only once all appends have been queued.
                    Utils.runOnMainThread(new RunnableArg() {
                        @Override
                        public void run() {
                            try {
                                if(!dismissed){
                                    rotate_holder.setVisibility(View.GONE);
                                    holder_loaded.setVisibility(View.VISIBLE);
                                }
                            } catch (Exception e) {
                                GoBackend.Log("LicenseDialog", e.toString());
                            }
                        }
                    });
                } catch (Exception e) {
                    GoBackend.Log("LicenseDialog", e.toString());
                }
            }
        });
    }

    public void setEventHandler(final RunnableArg onResult){
       findViewById(R.id.ivLicenseCloseButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(onResult,EVENT.CLOSE);
            }
        });

        findViewById(R.id.btnacceptlicense).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acceptance is recorded before the handler runs, so the handler already sees the
                // license as accepted.
                Utils.setLicenseAccepted();
               setResult(onResult,EVENT.ACCEPT);
            }
        });

        findViewById(R.id.btncancellicense).findViewById(R.id.btncancellicense).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(onResult,EVENT.CANCEL);
            }
        });
    }
}
