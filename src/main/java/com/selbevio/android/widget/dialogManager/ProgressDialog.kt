/*
 * Shows a full-screen loading overlay that can't be cancelled, with an image that spins without
 * end, a message and an optional close button. The constructor stores the message and the button
 * flag, then builds the view at once, so changeText, showCancel and switchLoading can find their
 * views right after construction. A tap on the close button dismisses the dialog, posts a
 * MessageEvent on the default EventBus and sends an in-app local broadcast that carries the
 * current button flag.
 */
package com.selbevio.android.widget.dialogManager

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.view.ViewGroup
import android.view.Window
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.selbevio.android.R
import com.selbevio.android.data.model.events.MessageEvent
import com.selbevio.android.util.extension.hide
import com.selbevio.android.util.extension.show
import kotlin.properties.Delegates
import org.greenrobot.eventbus.EventBus

class ProgressDialog(context: Context, msg: String, show_disconnect_button: Boolean) : Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
    /**
     * Delegates.notNull throws if the property is read before it is assigned, so init must set
     * both fields before initView reads them.
     */
    var msg: String by Delegates.notNull()
    var show_disconnect_button: Boolean by Delegates.notNull()

    init {
        this.msg = msg
        this.show_disconnect_button = show_disconnect_button
        // initView reads msg and show_disconnect_button, so it has to run after both assignments
        // above.
        initView()
    }

    private fun initView() {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.layout_progress_dialog)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        this.findViewById<AppCompatTextView>(R.id.tvLostConnected).text = msg
        // Pivots at 0.5 relative to the view itself, so the image turns around its own centre.
        val rotate = RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        rotate.cancel()
        rotate.reset()
        // One full turn every 1000 ms, repeated forever, at constant speed because the
        // interpolator is linear.
        rotate.duration = 1000
        rotate.repeatCount = Animation.INFINITE
        rotate.interpolator = LinearInterpolator()
        this.findViewById<AppCompatImageView>(R.id.ivLoading).startAnimation(rotate)

        // Only sets the starting visibility; showCancel can show the button again later.
        if (!show_disconnect_button)
            findViewById<AppCompatImageView>(R.id.btnClose).hide()


        // The listener is attached even when the button starts hidden, so the button works once
        // showCancel(true) reveals it.
        this.findViewById<AppCompatImageView>(R.id.btnClose).setOnClickListener {
            dismiss()
            EventBus.getDefault().post(MessageEvent())
            sendEventToBaseActivity()
        }

    }

    private fun sendEventToBaseActivity() {
        val intent = Intent("com.selbevio.android.LOADING_CLOSE_CLICKED")
        // Sends the flag as it is at tap time, which may differ from the constructor value after
        // showCancel.
        intent.putExtra("com.selbevio.android.SHOW_CLOSE_BUTTON", show_disconnect_button)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    /**
     * Also updates msg, so the field keeps matching the text on screen.
     */
    fun changeText(message: String) {
        findViewById<AppCompatTextView>(R.id.tvLostConnected).text = message
        this.msg = message
    }

    // Back press is ignored while the loading dialog is shown
    override fun onBackPressed() {
    }

    fun showCancel(show_cancel: Boolean) {
        this.show_disconnect_button = show_cancel
        if (show_disconnect_button)
            findViewById<AppCompatImageView>(R.id.btnClose).show()
        else
            findViewById<AppCompatImageView>(R.id.btnClose).hide()
    }

    /**
     * Sets the button visibility first, then the message.
     */
    fun switchLoading(message: String, show_cancel: Boolean) {
        showCancel(show_cancel)
        changeText(message)
    }
}
