/*
 * Holds HomeActivity's current screen id and runs two short delayed jobs whose results reach the
 * UI through one-shot live events. Each job waits 100 ms on the io scheduler, then on the ui
 * scheduler posts true to its event, with any error sent to onError. isLoading is raised when a
 * job is subscribed and lowered after it ends.
 */
package com.selbevio.android.screen.home;

import com.selbevio.android.base.BaseViewModel;
import com.selbevio.android.util.liveData.SingleLiveEvent;
import com.selbevio.android.util.rxAndroid.BaseSchedulerProvider;

import io.reactivex.Single;

import java.util.concurrent.TimeUnit;

import kotlin.Lazy;

import org.koin.java.KoinJavaComponent;

public class HomeViewModel extends BaseViewModel {

    /**
     * Id of the screen on display, using HomeActivity's FRAG_ constants; it starts at FRAG_MAIN.
     */
    int currentFrag = HomeActivity.FRAG_MAIN;
    /**
     * Resolved from Koin only on the first getValue, which happens when a job is built.
     */
    private Lazy<BaseSchedulerProvider> baseSchedulerProvider = KoinJavaComponent.inject(BaseSchedulerProvider.class);

    public SingleLiveEvent<Boolean> hasConnectedVPN = new SingleLiveEvent<>();
    /**
     * Each receives true when its job finishes.
     */
    public SingleLiveEvent<Boolean> hasRatingApp = new SingleLiveEvent<>();
    public SingleLiveEvent<Boolean> hasFeedbackApp = new SingleLiveEvent<>();

    /**
     * Emits true after 100 ms, delayed on the io scheduler with results observed on ui. isLoading
     * stays true from subscription until after the result or error is posted, and the subscription
     * is handed to launchDisposable.
     */
    public void doFeedbackApp() {
        launchDisposable(Single.just(true)
                .delay(100, TimeUnit.MILLISECONDS)
                .subscribeOn(baseSchedulerProvider.getValue().io())
                .observeOn(baseSchedulerProvider.getValue().ui())
                .doOnSubscribe(disposable -> isLoading.setValue(true))
                .doAfterTerminate(() -> isLoading.setValue(false))
                .subscribe(item -> {
                            hasFeedbackApp.setValue(item);
                        },
                        throwable -> {
                            onError.setValue(throwable);
                        }));
    }

    /**
     * Same pipeline as doFeedbackApp, posting to hasRatingApp instead.
     */
    public void doRatingApp() {
        launchDisposable(Single.just(true)
                .delay(100, TimeUnit.MILLISECONDS)
                .subscribeOn(baseSchedulerProvider.getValue().io())
                .observeOn(baseSchedulerProvider.getValue().ui())
                .doOnSubscribe(disposable -> isLoading.setValue(true))
                .doAfterTerminate(() -> isLoading.setValue(false))
                .subscribe(item -> {
                            hasRatingApp.setValue(item);
                        },
                        throwable -> {
                            onError.setValue(throwable);
                        }));
    }
}
