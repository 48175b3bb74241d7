/*
 * Callback that receives the index of the item tapped in a SpinnerWindow.
 */
package com.selbevio.android.widget.spinner;

public interface SpinnerWindowListener
{
    public void selectedPosition(int position);
}
