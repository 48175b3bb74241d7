/*
 * One-method callback interface: cancelInstance takes no arguments and returns nothing.
 */
package com.selbevio.android.tasks;

public interface CancleInstance {
    void cancelInstance();
}
