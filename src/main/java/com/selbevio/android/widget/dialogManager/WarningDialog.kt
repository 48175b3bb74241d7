/*
 * Shows a full-screen warning with a title and a message that can't be cancelled by a touch
 * outside. The close button dismisses it and posts a MessageEvent on the default EventBus. Back
 * press closes it too, but posts no event.
 */
package com.selbevio.android.widget.dialogManager

import android.app.Dialog
import android.content.Context
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.selbevio.android.R
import com.selbevio.android.data.model.events.MessageEvent
import kotlin.properties.Delegates
import org.greenrobot.eventbus.EventBus

class WarningDialog(context: Context, title: String, msg: String) : Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
    var msg: String by Delegates.notNull()
    var title: String by Delegates.notNull()

    init {
        this.msg = msg
        this.title = title
        initView()
    }

    private fun initView() {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.layout_warning_dialog)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        this.findViewById<AppCompatTextView>(R.id.ivWarningMessage).text = msg
        this.findViewById<AppCompatTextView>(R.id.ivWarningTitle).text = title

        // Posts the event after dismissing, so anything that reacts to it runs once the dialog is
        // already closing.
        this.findViewById<AppCompatImageView>(R.id.ivWarningCloseButton).setOnClickListener {
            dismiss()
            EventBus.getDefault().post(MessageEvent())
        }
    }

    /**
     * Dialog.onBackPressed only cancels a cancelable dialog, and this one is not, so the explicit
     * dismiss is what actually closes it.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        dismiss()
    }
}
