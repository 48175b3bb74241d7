package com.selbevio.android.util;

/**
 * Tells whether the app's screens came to the foreground or went to the background.
 */
public final class Foreground {
    private Foreground() {
    }

    public interface Listener {
        void onBecameForeground();

        void onBecameBackground();
    }
}
