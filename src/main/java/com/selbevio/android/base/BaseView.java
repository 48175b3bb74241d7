/*
 * Contract for screens that show loading and alerts, take error codes and track subscriptions.
 */
package com.selbevio.android.base;

import io.reactivex.disposables.Disposable;

public interface BaseView {

    void showLoading(String message, boolean isLoading);

    void hideLoading();

    void showAlertDialog(String title, String message);

    void onError(Integer error);

    void launchDisposable(Disposable disposable);
}
