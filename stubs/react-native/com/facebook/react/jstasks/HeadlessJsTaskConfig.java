// Stand-in for React Native (not served here): only the members this app calls.
package com.facebook.react.jstasks;

import com.facebook.react.bridge.WritableMap;

/** Which JavaScript task to run, with its data. */
public class HeadlessJsTaskConfig {
  private final String taskKey;
  private final WritableMap data;

  public HeadlessJsTaskConfig(String taskKey, WritableMap data, long timeout,
      boolean allowedInForeground) {
    this.taskKey = taskKey;
    this.data = data;
  }

  public String getTaskKey() { return taskKey; }

  public WritableMap getData() { return data; }
}
