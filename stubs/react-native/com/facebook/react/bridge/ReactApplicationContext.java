// Stand-in for React Native (not served here): only the members this app calls.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

/** The application context that React Native hands to every module. */
public class ReactApplicationContext extends ContextWrapper {
  public ReactApplicationContext(Context base) {
    // React Native wraps base.getApplicationContext() instead.
    super(base);
  }
}
