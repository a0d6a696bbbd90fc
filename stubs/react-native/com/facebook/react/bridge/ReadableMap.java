// Stand-in for React Native (not served here): only the members this app calls.
package com.facebook.react.bridge;

import java.util.HashMap;

/** A map that crosses the bridge from JavaScript. */
public interface ReadableMap {
  boolean hasKey(String name);

  String getString(String name);

  boolean getBoolean(String name);

  HashMap<String, Object> toHashMap();
}
