package com.selbevio.android.util.liveData

import androidx.fragment.app.Fragment

/**
 * The holder is bound to this fragment; T cannot be nullable.
 */
fun <T : Any> Fragment.autoCleared() = AutoClearedValue<T>(this)
