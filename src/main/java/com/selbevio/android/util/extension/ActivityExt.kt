package com.selbevio.android.util.extension

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction
import com.selbevio.android.util.AnimateType

/**
 * Screens are fragments kept one instance each in a container: adding one puts it there, switching
 * hides the current one and shows (or first adds) the next.
 */
private fun FragmentTransaction.animate(isAnimate: Boolean, animateType: AnimateType): FragmentTransaction {
    if (isAnimate && animateType == AnimateType.FADE) {
        setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
    }
    return this
}

fun FragmentActivity.addFragmentToActivity(containerId: Int, fragment: Fragment, isAnimate: Boolean, tag: String, animateType: AnimateType) {
    supportFragmentManager.beginTransaction()
        .animate(isAnimate, animateType)
        .add(containerId, fragment, tag)
        .commit()
}

fun FragmentActivity.switchFragment(containerId: Int, current: Fragment?, next: Fragment, isAnimate: Boolean, tag: String, animateType: AnimateType) {
    val transaction = supportFragmentManager.beginTransaction().animate(isAnimate, animateType)
    current?.let { transaction.hide(it) }
    if (next.isAdded) transaction.show(next) else transaction.add(containerId, next, tag)
    transaction.commit()
}
