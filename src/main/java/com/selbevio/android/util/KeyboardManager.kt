/*
 * Walks a view tree from the given view and gives each non-EditText view, groups included, a touch
 * listener that hides the soft keyboard.
 */
package com.selbevio.android.util

import android.app.Activity
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

/**
 * Hides the soft keyboard when the user touches anything but a text field.
 */
class KeyboardManager {
    companion object {
        fun setupDismissKeyBoard(activity: Activity, view: View) {
            if (view !is EditText) {
                view.setOnTouchListener { _, event ->
                    if (event.action == MotionEvent.ACTION_DOWN) {
                        val manager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        // Nothing happens when no view has focus; the window token comes from the
                        // focused view.
                        activity.currentFocus?.let { manager.hideSoftInputFromWindow(it.windowToken, 0) }
                    }
                    // Returning false leaves the touch unconsumed, so buttons and other views
                    // still handle it.
                    false
                }
            }
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) {
                    setupDismissKeyBoard(activity, view.getChildAt(i))
                }
            }
        }
    }
}
