package camps.com.widget

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build

import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.bridge.Arguments
import com.facebook.react.jstasks.HeadlessJsTaskConfig

/**
 * Headless-JS host for the [EmergencyWidget] call-button tap.
 *
 * Pressing the widget's CALL button starts this service as a foreground
 * service. The service promotes itself into the foreground, then hands
 * control to the registered `EmergencyRaise` JS task.
 */
class EmergencyRaiseService : HeadlessJsTaskService() {

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A service started through startForegroundService must call startForeground soon after it
    // starts, or the system stops the app. Promoting first guarantees this happens before the JS
    // task is handed anything.
    promoteToForeground()
    return super.onStartCommand(intent, flags, startId)
  }

  private fun promoteToForeground() {
    val manager = getSystemService(NotificationManager::class.java)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      manager.createNotificationChannel(
        NotificationChannel(
          CHANNEL,
          "Sending an emergency",
          NotificationManager.IMPORTANCE_LOW,
        ).apply {
          description = "Shown while an emergency alert is being sent."
        },
      )
    }
    val notification = Notification.Builder(this, CHANNEL)
      .setContentTitle("Telling the office")
      .setContentText("Sending your emergency alert")
      .setSmallIcon(android.R.drawable.ic_dialog_alert)
      .setOngoing(true)
      .build()
    // From API 34 startForeground needs a service type. A short service suits one brief send that
    // finishes well within the 30-second task timeout.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      startForeground(
        NOTIFICATION_ID,
        notification,
        ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE,
      )
    } else {
      startForeground(NOTIFICATION_ID, notification)
    }
  }

  override fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig? {
    val data = Arguments.createMap().apply {
      // Forward the timestamp the widget captured at tap time.
      putDouble("tappedAt", (intent?.getLongExtra("tappedAt", 0L) ?: 0L).toDouble())
    }
    return HeadlessJsTaskConfig(
      "EmergencyRaise", // must match AppRegistry.registerHeadlessTask
      data,
      30_000L,          // task timeout ms
      true,             // allowed while the app is in the foreground
    )
  }

  companion object {
    const val CHANNEL = "emergency_sending"
    const val NOTIFICATION_ID = 0x1005
  }
}
