/*
 * Small View helpers that set visibility or selection state, plus Int conversions between pixels
 * and dp using the system display density.
 */
package com.selbevio.android.util.extension

import android.content.res.Resources
import android.view.View

fun View.gone() {
    visibility = View.GONE
}

// Pixel/dp conversions truncate to whole numbers before returning a Float
val Int.dp: Float get() = (this / Resources.getSystem().displayMetrics.density).toInt().toFloat()

/**
 * With a density of 2.625, 100.px is 262.5, which truncates to 262f.
 */
val Int.px: Float get() = (this * Resources.getSystem().displayMetrics.density).toInt().toFloat()

fun View.hide() {
    visibility = View.INVISIBLE
}

fun View.show(isShow: Boolean = true) {
    visibility = if (isShow) View.VISIBLE else View.INVISIBLE
}


/**
 * A call with no argument picks the parameterless gone above, so this overload runs only with an
 * explicit flag.
 */
fun View.gone(isShow: Boolean = true) {
    visibility = if (isShow) View.VISIBLE else View.GONE
}

fun View.isVisible(): Boolean {
    return visibility == View.VISIBLE
}

fun View.setIsSelected(isSelect: Boolean = true) {
    isSelected = isSelect
}
