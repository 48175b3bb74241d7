package com.selbevio.android.di

import com.selbevio.android.screen.home.HomeViewModel
import com.selbevio.android.screen.splash.SplashViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

/**
 * ViewModel Module
 *
 * Declares the ViewModel objects used inside the Application.
 * */


val viewModelModule = module {

    // Neither view model takes constructor dependencies. Koin scopes each one to its owner.
    viewModel{HomeViewModel()}
    viewModel{SplashViewModel()}

}
