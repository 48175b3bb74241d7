/*
 * Implements the dialog contract over a weakly held Context and holds at most one progress dialog
 * and one warning dialog. Showing either kind first dismisses and forgets the previous one.
 * switchLoading, changeText and showCancel act only on a progress dialog that is still referenced.
 * hideLoading and hideWarning dismiss without forgetting, so only onRelease and onReleaseWarning
 * clear the references. The toast view is inflated once and reused.
 */
package com.selbevio.android.widget.dialogManager

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.widget.AppCompatTextView

import com.selbevio.android.R
import com.selbevio.android.backend.GoBackend

import java.lang.ref.WeakReference

class DialogManagerImpl(ctx: Context) : DialogManager {
    /**
     * The reference is weak so this manager does not keep the Context alive. The show methods use
     * !! and throw NullPointerException once the Context has been collected.
     */
    private var context: WeakReference<Context>? = WeakReference(ctx)
    private var progressDialog: ProgressDialog? = null
    private var viewToast: View? = null
    private var toast: Toast? = null
    private var warningDialog: WarningDialog? = null

    companion object{
        const val TAG = "DialogManagerImpl"
    }


    /**
     * Dismisses and forgets any open warning and progress dialog before showing a new one.
     */
    override fun showLoading(message: String, show_cancel: Boolean) {
        warningDialog?.let {
            it.dismiss()
            warningDialog = null
        }
        progressDialog?.let {
            it.dismiss()
            progressDialog = null
        }
        progressDialog = ProgressDialog(context?.get()!!, message, show_cancel)
        progressDialog?.show()
    }

    override fun switchLoading(message: String, show_cancel: Boolean) {
        progressDialog?.switchLoading(message, show_cancel)
    }

    override fun changeText(message: String) {
        progressDialog?.changeText(message)
    }

    override fun hideLoading() {
        // The dialog is dismissed but still referenced, so later calls such as changeText still
        // reach it until onRelease runs.
        progressDialog?.let {
            it.dismiss()
        }
    }

    override fun showToastSuccess(message: String) {
        // The view and Toast are built only on the first call; later calls just replace the title
        // text. The Context must be an Activity for the root lookup cast to succeed.
        if (viewToast == null){
            viewToast = LayoutInflater.from(context?.get())
                .inflate(
                    R.layout.view_toast_success, (context?.get() as Activity).findViewById<ViewGroup>(R.id.layout_toast_success)
                )
            toast = Toast(context?.get())
            toast?.setGravity(Gravity.CENTER, 0, 0)
            toast?.duration = Toast.LENGTH_SHORT
            toast?.view = viewToast
        }
        viewToast?.findViewById<AppCompatTextView>(R.id.titleToast)?.text = message
        toast?.show()
    }

    override fun showWarning(title: String, message: String) {
        warningDialog?.let {
            it.dismiss()
            warningDialog = null
        }
        // An existing progress dialog is left open, so a warning can appear alongside a loading
        // dialog.
        warningDialog = WarningDialog(context?.get()!!, title, message)
        warningDialog?.show()
    }

    override fun showCancel(show_cancel: Boolean) {
        progressDialog?.showCancel(show_cancel)
    }

    override fun onRelease() {
        progressDialog = null
        GoBackend.Log(TAG, "RELEASED")
    }

    override fun hideWarning() {
        warningDialog?.dismiss()
    }

    override fun onReleaseWarning() {
        warningDialog = null
        GoBackend.Log(TAG, "RELEASED")
    }

    /**
     * Replaces dialogs the same way as showLoading, but the cancel option is always off.
     */
    override fun showDisconnecting(message: String) {
        warningDialog?.let {
            it.dismiss()
            warningDialog = null
        }
        progressDialog?.let {
            it.dismiss()
            progressDialog = null
        }
        progressDialog = ProgressDialog(context?.get()!!, message, false)
        progressDialog?.show()
    }
}
