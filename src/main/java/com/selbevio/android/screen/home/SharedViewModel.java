/*
 * Keeps the last selected item in a LiveData for observers and also passes each selection to a
 * single replaceable listener.
 */
package com.selbevio.android.screen.home;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.selbevio.android.base.BaseViewModel;

public class SharedViewModel<T> extends BaseViewModel {
    private final MutableLiveData<T> selected = new MutableLiveData<>();
    private OnSelectListener<T> listener;

    {
        // A no-op default lets select run before setListener is called.
        listener = item -> {
        };
    }

    public LiveData<T> getSelected() {
        return selected;
    }

    /**
     * The LiveData value is updated before the listener runs.
     */
    public void select(T item) {
        selected.setValue(item);
        listener.selected(item);
    }

    public void setListener(OnSelectListener<T> listener) {
        this.listener = listener;
    }

    public interface OnSelectListener<T> {
        void selected(T item);
    }
}
