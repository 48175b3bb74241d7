/*
 * Supplies RxJava's shared computation and io pools, and the Android main-thread scheduler for ui,
 * returning them directly on each call.
 */
package com.selbevio.android.util.rxAndroid

import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class SchedulerProvider : BaseSchedulerProvider {

    override fun computation(): Scheduler = Schedulers.computation()

    override fun io(): Scheduler = Schedulers.io()

    override fun ui(): Scheduler = AndroidSchedulers.mainThread()

}
