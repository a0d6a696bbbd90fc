// Stand-in for React Native (not served here): only the members this app calls.
package com.facebook.react;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.facebook.react.jstasks.HeadlessJsTaskConfig;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A service that runs a headless JavaScript task. There is no JavaScript engine here: the task
 * that would be handed to it is recorded in {@link #started}, so that a run can see it.
 */
public abstract class HeadlessJsTaskService extends Service {
  /** Every task started so far, oldest first. */
  public static final List<HeadlessJsTaskConfig> started = new CopyOnWriteArrayList<>();

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    HeadlessJsTaskConfig config = getTaskConfig(intent);
    if (config == null) return START_NOT_STICKY;
    // React Native would start the task in a JavaScript context under a wake lock; this stub only
    // records it.
    started.add(config);
    return START_REDELIVER_INTENT;
  }

  /** The task to start for this intent, or null for none. */
  protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
    return null;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
