package com.selbevio.android.util;

import android.content.Context;

/**
 * Loads the app's native libraries by name, such as "wg-go" for libwg-go.so.
 */
public final class SharedLibraryLoader {
    private SharedLibraryLoader() {
    }

    public static void loadSharedLibrary(Context context, String libName) {
        System.loadLibrary(libName);
    }
}
