/*
 * Shows a list of strings as a full-width dialog anchored to the bottom of the screen, reports the
 * tapped index to a SpinnerWindowListener, then closes the dialog. Each showSpinner call builds a
 * fresh dialog, and dialogSpinner tracks only the most recent one.
 */
package com.selbevio.android.widget.spinner;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.selbevio.android.R;

import java.util.ArrayList;

public class SpinnerWindow {

    private Dialog dialogSpinner;
    /**
     * Set once at construction and shared by every dialog this instance shows.
     */
    private SpinnerWindowListener listener;

    public SpinnerWindow(final SpinnerWindowListener listener)
    {
        this.listener = listener;
    }

    public void showSpinner(Context context, final ArrayList<String> items)
    {
        // Without this, an earlier dialog would stay on screen after the field is overwritten and
        // could no longer be dismissed through it.
        if (dialogSpinner != null) {
            dialogSpinner.dismiss();
        }
        dialogSpinner = new Dialog(context);
        dialogSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogSpinner.setContentView(R.layout.spinner_dialog);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = dialogSpinner.getWindow();
        // Copying the current attributes keeps the window's other settings, so only width and
        // height change when setAttributes applies them.
        layoutParams.copyFrom(window.getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setGravity(Gravity.BOTTOM);
        window.setAttributes(layoutParams);
        dialogSpinner.getWindow().setGravity(Gravity.BOTTOM);
        dialogSpinner.getWindow().getAttributes().windowAnimations = R.style.custom_alert_dialog_animation_spinner;

        ListView listView = dialogSpinner.findViewById(R.id.listview_spinner);

        ArrayAdapter<String> arrayAdapter =
                new ArrayAdapter<String>(context, R.layout.spinner_textview, R.id.number_textview, items);
        listView.setAdapter(arrayAdapter);
        // The listener is called before dismiss, so it receives the position while the dialog is
        // still showing.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The position is an index into items as passed.
            listener.selectedPosition(position);
            if (dialogSpinner != null) {
                dialogSpinner.dismiss();
                dialogSpinner.cancel();
            }
        });

        dialogSpinner.show();
    }
}
