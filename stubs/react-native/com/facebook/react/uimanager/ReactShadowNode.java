// Stand-in for React Native (not served here): only the members this app calls.
package com.facebook.react.uimanager;

/** The layout node behind a native view; this app has none. */
public interface ReactShadowNode<T extends ReactShadowNode> {}
