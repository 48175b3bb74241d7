/*
 * Contract for showing and updating a loading dialog, a warning dialog and a success toast, and
 * for dropping the references to those dialogs once they close.
 */
package com.selbevio.android.widget.dialogManager

interface DialogManager {
    fun showLoading(message: String, show_cancel: Boolean)

    fun switchLoading(message: String, show_cancel: Boolean)

    fun changeText(message: String)

    fun hideLoading()

    fun showToastSuccess(message: String)

    fun showWarning(title: String, message: String)

    fun showCancel(show_cancel: Boolean)

    fun showDisconnecting(message: String)

    fun onRelease()

    fun hideWarning()

    fun onReleaseWarning()
}
