// Stand-in for React Native (not served here): only the members this app calls.
package com.facebook.react.bridge;

/** Base of a native module that holds the application context. */
public abstract class ReactContextBaseJavaModule implements NativeModule {
  /**
   * React Native keeps this context.
   */
  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {}
}
