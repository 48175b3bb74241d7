package com.selbevio.android.screen.splash;

import com.selbevio.android.base.BaseViewModel;

/**
 * The splash screen's view model; the screen keeps no state of its own in it.
 */
public class SplashViewModel extends BaseViewModel {
}
