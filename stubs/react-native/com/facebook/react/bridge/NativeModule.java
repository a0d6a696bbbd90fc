// Stand-in for React Native (not served here): only the members this app calls.
package com.facebook.react.bridge;

/** A native module, known to JavaScript by its name. */
public interface NativeModule {
  String getName();
}
