/*
 * Registers two Koin singletons: the application's Resources and a SchedulerProvider, both built
 * by the factory functions below.
 */
package com.selbevio.android.di

import android.app.Application
import android.content.res.Resources
import com.selbevio.android.util.rxAndroid.BaseSchedulerProvider
import com.selbevio.android.util.rxAndroid.SchedulerProvider
import org.koin.android.ext.koin.androidApplication
import org.koin.dsl.module

/**
 * Application-wide Koin definitions.
 * */

val appModule = module {

    single {provideResources(androidApplication())}
    // Bound under the interface type, so consumers ask for BaseSchedulerProvider, not the concrete
    // class.
    single<BaseSchedulerProvider>{
        provideBaseSchedulerProvider()
    }

}
fun provideBaseSchedulerProvider() : BaseSchedulerProvider{
    return SchedulerProvider()
}
fun provideResources(app : Application) : Resources {
    return app.resources
}
