/*
 * Holds the one binding variable id, 0 for _all, which the data-binding mapper resolves back to
 * that name.
 */
package com.selbevio.android;

public class BR {
  public static final int _all = 0;
}
