/*
 * Draws a two-state switch from an inflated layout and animates between the states. A tap on the
 * root flips the state through setChecked and then reports the new value to the registered
 * listener. setChecked runs the background cross-fades and circle slide animations and logs each
 * step through the backend logger. Calling setChecked directly does not notify the listener.
 */
package com.selbevio.android.widget

import android.content.Context
import android.graphics.drawable.TransitionDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout

import com.selbevio.android.R
import com.selbevio.android.backend.GoBackend

class CustomSwitch @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    FrameLayout(context, attrs, defStyleAttr) {
    /**
     * Only setChecked changes this. It assigns the new value after starting the transitions, so
     * its early equality check compares against the old state.
     */
    var isChecked: Boolean = false
        private set

    /**
     * These are loaded on first use and reused for every toggle. The left slide plays when turning
     * on, the right one when turning off.
     */
    private val animTranslateLeft by lazy { AnimationUtils.loadAnimation(context, R.anim.translate_to_left) }
    private val animTranslateRight by lazy { AnimationUtils.loadAnimation(context, R.anim.translate_to_right) }

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_custom_switch, this, true)
        // The listener receives the value after toggling. With no listener set, the callback is
        // skipped.
        findViewById<FrameLayout>(R.id.flRoot).setOnClickListener {
            GoBackend.Log("button", "setChecked ${if (isChecked) "true" else "false"}")
            setChecked(!this.isChecked)
            this.listener?.switchListener(isChecked)
        }
        // Touching the lazy animations here loads them during construction. Both listeners only
        // log start and end.
        animTranslateRight?.setAnimationListener(object : Animation.AnimationListener {

            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationStart(animation: Animation) {
                GoBackend.Log("button", "animTranslateRight start")
            }
            override fun onAnimationEnd(animation: Animation) {
                GoBackend.Log("button", "animTranslateRight end")
            }
        })
        animTranslateLeft?.setAnimationListener(object : Animation.AnimationListener {

            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationStart(animation: Animation) {
                GoBackend.Log("button", "animTranslateLeft start")
            }
            override fun onAnimationEnd(animation: Animation) {
                GoBackend.Log("button", "animTranslateLeft end")
            }
        })
    }

    private var listener: OnSwitchListener? = null

    fun setActionListener(onSwitchListener: OnSwitchListener) {
        this.listener = onSwitchListener
    }

    fun setChecked(value: Boolean) {
        // Setting the current value returns before any transition starts. This keeps each forward
        // fade paired with one reverse, so the drawables stay in step with isChecked.
        if (value == this.isChecked) {
            GoBackend.Log("button", "trans cancel")
            return
        }
        // Both backgrounds in the layout must be TransitionDrawables, or this cast throws
        // ClassCastException.
        val circleTransition = findViewById<View>(R.id.circle2).background as TransitionDrawable
        val bodyTransition = findViewById<View>(R.id.rectBody).background as TransitionDrawable
        val valueText = if (value) "true" else "false"

        // startTransition fades from the first layer to the second over TRANSIT_DURATION ms, and
        // reverseTransition fades back. The drawables match the state only because on and off
        // calls alternate.
        if (value) {
            circleTransition.startTransition(TRANSIT_DURATION)
            bodyTransition.startTransition(TRANSIT_DURATION)
            findViewById<View>(R.id.circle1).startAnimation(animTranslateLeft)
            findViewById<View>(R.id.circle2).startAnimation(animTranslateLeft)
            GoBackend.Log("button", "trans true was $valueText")
        } else {
            circleTransition.reverseTransition(TRANSIT_DURATION)
            bodyTransition.reverseTransition(TRANSIT_DURATION)
            findViewById<View>(R.id.circle1).startAnimation(animTranslateRight)
            findViewById<View>(R.id.circle2).startAnimation(animTranslateRight)
            GoBackend.Log("button", "trans true was $valueText")
        }
        isChecked = value
    }

    interface OnSwitchListener {
        fun switchListener(isChecked: Boolean)
    }

    companion object {
        /**
         * Length in milliseconds of each background cross-fade.
         */
        const val TRANSIT_DURATION = 200
    }
}
