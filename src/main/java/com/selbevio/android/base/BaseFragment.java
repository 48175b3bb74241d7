/*
 * Base fragment for screens backed by a view model: subclasses supply the layout id, the view
 * model, setup code and their own observers. Loading and alert requests are passed to the host
 * activity only when it is a BaseActivity. Order matters: onCreate fetches the view model, and
 * onViewCreated builds the dialog manager, runs initialize, the base observers and then the
 * subclass observers. onDestroyView clears the tracked subscriptions and releases the dialog
 * manager, so both last exactly one view.
 */
package com.selbevio.android.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.selbevio.android.widget.dialogManager.DialogManager;
import com.selbevio.android.widget.dialogManager.DialogManagerImpl;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public abstract class BaseFragment <VM extends BaseViewModel> extends Fragment implements BaseView {

    protected View rootView;
    private VM viewModel;
    /**
     * Cleared rather than disposed in onDestroyView, so the same composite still accepts
     * subscriptions when the view is recreated.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    private DialogManager dialogManager;

    @LayoutRes
    public abstract int getLayoutId();

    @Override
    public void showLoading(String message, boolean isLoading) {
        // When the host is not a BaseActivity, or the fragment is detached and getActivity returns
        // null, the check fails and the call does nothing.
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).showLoading(message, isLoading);
        }
    }

    @Override
    public void hideLoading() {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).hideLoading();
        }
    }

    @Override
    public void showAlertDialog(String title, String message) {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).showAlertDialog(title, message);
        }
    }

    @Override
    public void onError(Integer error) {
    }

    @Override
    public void launchDisposable(Disposable disposable) {
        compositeDisposable.add(disposable);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched once per fragment instance; baseObserver depends on this having run before
        // onViewCreated.
        viewModel = getViewModel();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(getLayoutId(), container, false);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        compositeDisposable.clear();

        // Releases the manager built in onViewCreated, so each view gets its own manager and
        // releases it.
        dialogManager.onRelease();
        dialogManager.onReleaseWarning();
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Rebuilt for every view from the current context, which pairs it with the release in
        // onDestroyView.
        this.dialogManager = new DialogManagerImpl(getContext());

        // initialize runs before any observer, so views set up by the subclass exist when the
        // first values arrive.
        initialize();
        baseObserver();
        onSubscribeObserver();
    }

    public abstract VM getViewModel();

    protected abstract void initialize();

    protected abstract void onSubscribeObserver();

    private void baseObserver() {
        // Loading state is observed but not shown here
        viewModel.isLoading.observe(getViewLifecycleOwner(), isLoading -> {
        });
        // The view is the lifecycle owner, so these observers end with the view. Errors show an
        // alert with an empty title.
        viewModel.showError.observe(getViewLifecycleOwner(), error -> showAlertDialog("", error.getMessage()));
    }
}
