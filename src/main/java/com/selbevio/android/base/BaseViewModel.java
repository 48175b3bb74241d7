/*
 * Base view model with loading and error streams for the view and one composite of Rx
 * subscriptions. Subclasses register work with launchDisposable; the composite is cleared on
 * demand by cancelDisposable or automatically when the view model is cleared.
 */
package com.selbevio.android.base;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.selbevio.android.util.liveData.SingleLiveEvent;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class BaseViewModel extends ViewModel {

    protected SingleLiveEvent<Boolean> isLoading = new SingleLiveEvent<>();
    protected SingleLiveEvent<Throwable> onError = new SingleLiveEvent<>();

    /**
     * Package-private so BaseFragment in the same package can observe it.
     */
    MutableLiveData<Throwable> showError = new MutableLiveData<>();


    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    public void cancelDisposable() {
        // Clear keeps the composite usable, so new work can be launched after cancelling.
        compositeDisposable.clear();
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        compositeDisposable.clear();
    }

    protected void launchDisposable(Disposable disposable) {
        compositeDisposable.add(disposable);
    }
}
