package com.selbevio.android.util;

/**
 * How a screen fragment appears when it is added or switched to.
 */
public enum AnimateType {
    FADE
}
