// Stand-in for React Native (not served here): only the members this app calls.
package com.facebook.react.uimanager;

import android.view.View;

/** A native view that JavaScript can show; this app has none. */
public abstract class ViewManager<T extends View, C extends ReactShadowNode> {}
