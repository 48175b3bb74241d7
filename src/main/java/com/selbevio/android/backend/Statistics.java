/*
 * Collects string values under string keys, keeping every value added for a key in insertion
 * order, duplicates included.
 */
package com.selbevio.android.backend;

import com.selbevio.util.NonNullForAll;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@NonNullForAll
public class Statistics {

  private final Map<String, List<String>> data;

  Statistics() {
    data = new HashMap<>();
  }

  public void add(String key, String value) {
    if (data.containsKey(key))
      data.get(key).add(value);
    else {
      List<String> list = new ArrayList<String>();
      list.add(value);
      data.put(key, list);
    }
  }

  /**
   * Returns the stored list itself, so a caller's changes alter the kept data; an unknown key
   * yields null, not an empty list.
   */
  public List<String> get(String key) {
    if (data.containsKey(key)) {
      return data.get(key);
    }
    return null;
  }
}
