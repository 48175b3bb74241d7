/*
 * Abstracts the three Rx schedulers so callers can be given different ones.
 */
package com.selbevio.android.util.rxAndroid

import io.reactivex.Scheduler

interface BaseSchedulerProvider {

    fun computation(): Scheduler

    fun io(): Scheduler

    fun ui(): Scheduler
}
