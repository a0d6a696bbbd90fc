// Stand-in for React Native (not served here): only the members this app calls.
package com.facebook.react.bridge;

/** A map that crosses the bridge to JavaScript. */
public interface WritableMap extends ReadableMap {
  void putBoolean(String key, boolean value);

  void putDouble(String key, double value);

  void putInt(String key, int value);

  void putString(String key, String value);
}
