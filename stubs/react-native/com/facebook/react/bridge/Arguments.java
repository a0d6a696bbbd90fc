// Stand-in for React Native (not served here): only the members this app calls.
package com.facebook.react.bridge;

import java.util.HashMap;

/** Makes the maps that cross the bridge; here they are plain Java maps. */
public class Arguments {
  public static WritableMap createMap() {
    return new Map();
  }

  /**
   * For a missing key, getString gives null and getBoolean a NullPointerException here; React
   * Native throws NoSuchKeyException for both.
   */
  private static final class Map implements WritableMap {
    private final HashMap<String, Object> values = new HashMap<>();

    @Override public boolean hasKey(String name) { return values.containsKey(name); }
    @Override public String getString(String name) { return (String) values.get(name); }
    @Override public boolean getBoolean(String name) { return (Boolean) values.get(name); }
    @Override public HashMap<String, Object> toHashMap() { return new HashMap<>(values); }
    @Override public void putBoolean(String key, boolean value) { values.put(key, value); }
    @Override public void putDouble(String key, double value) { values.put(key, value); }
    @Override public void putInt(String key, int value) { values.put(key, value); }
    @Override public void putString(String key, String value) { values.put(key, value); }
    @Override public String toString() { return values.toString(); }
  }
}
