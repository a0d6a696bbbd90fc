package camps.com.widget

import android.Manifest
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.RemoteViews

import androidx.core.content.ContextCompat

import camps.com.R

/**
 * EmergencyWidget — the home-screen emergency button.
 *
 * Tapping CALL does two things at once:
 *  1. Calls (or opens the dialler prefilled with) the camp's number.
 *  2. Starts the background Headless-JS task in [EmergencyRaiseService].
 *
 * The tap is recorded in SharedPreferences before any background work
 * starts, so the JS side can pick it up later.
 *
 * The widget self-enforces a 10-minute cooldown after a tap and shows the
 * remaining time on the CALL button.
 *
 * The view is built from plain RemoteViews in [render]. State is shared
 * with the JS side through SharedPreferences written by
 * [EmergencyWidgetModule].
 */
class EmergencyWidget : AppWidgetProvider() {

  override fun onUpdate(context: Context, manager: AppWidgetManager, widgetIds: IntArray) {
    for (id in widgetIds) render(context, manager, id)
  }

  override fun onReceive(context: Context, intent: Intent) {
    super.onReceive(context, intent)
    // super.onReceive still dispatches the standard widget broadcasts such as onUpdate. Only the
    // CALL action goes on to the code below.
    if (intent.action != ACTION_CALL) return

    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    // Honour the cooldown: a tapped state with time remaining means the
    // alert is still locked out — refresh the visual and do nothing.
    if (lockRemaining(prefs) > 0L) {
      refresh(context)
      return
    }

    // An empty number means no dialler is opened, but the tap is still recorded and the alert
    // still starts.
    val phone = prefs.getString(KEY_PHONE, "") ?: ""

    // Record the tap before anything else, so the JS side can pick it up
    // later through EmergencyWidgetModule.consumePendingCall.
    prefs.edit()
      .putLong(KEY_PENDING_AT, System.currentTimeMillis())
      .putLong(KEY_LAST_FIRED, System.currentTimeMillis())
      .putString(KEY_PENDING_CAMP, prefs.getString("camp", "") ?: "")
      .apply()

    // Kick the Headless-JS task right away. This is best-effort.
    try {
      // This timestamp is read separately from the stored ones, so it can differ from
      // KEY_PENDING_AT by a few milliseconds.
      val service = Intent(context, EmergencyRaiseService::class.java)
      service.putExtra("tappedAt", System.currentTimeMillis())
      ContextCompat.startForegroundService(context, service)
    } catch (e: Exception) {
      // Foreground-service start can be refused; the call still proceeds.
    }

    // Dial the camp's number straight away. Prefer a direct CALL when the
    // user has granted CALL_PHONE, otherwise open the dialler.
    val direct = ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) ==
      PackageManager.PERMISSION_GRANTED
    try {
      if (phone.isNotEmpty()) {
        val action = if (direct) Intent.ACTION_CALL else Intent.ACTION_DIAL
        // Starting an activity from a receiver context needs FLAG_ACTIVITY_NEW_TASK.
        val call = Intent(action, Uri.parse("tel:$phone")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(call)
      }
    } catch (e: Exception) {
      // No dialler available — just repaint the widget below.
    }

    // The KEY_LAST_FIRED write above is already visible in memory, so this repaint shows the
    // countdown even if starting the service or the dialler failed.
    refresh(context)
  }

  companion object {
    const val PREFS = "camps_emergency_widget"
    const val ACTION_CALL = "camps.com.widget.CALL"

    const val KEY_PHONE = "phone"
    const val KEY_HEADLINE = "headline"
    const val KEY_SUB = "sub"
    const val KEY_LIVE = "live"
    const val KEY_LAST_FIRED = "lastFiredAt"

    // One tap, one alert: the CALL button stays locked this long after a tap.
    const val COOLDOWN_MS = 600_000L

    // Tap recorded by the CALL button but not yet picked up by JS.
    // Written from the widget's onReceive, retired by
    // EmergencyWidgetModule.consumePendingCall from JS.
    const val KEY_PENDING_AT = "pendingCallAt"
    /**
     * Holds whatever was stored under "camp" at tap time, or "" if nothing was.
     */
    const val KEY_PENDING_CAMP = "pendingCallCamp"

    /** Repaint every pinned emergency widget. */
    fun refresh(context: Context) {
      val manager = AppWidgetManager.getInstance(context)
      val ids = manager.getAppWidgetIds(ComponentName(context, EmergencyWidget::class.java))
      for (id in ids) render(context, manager, id)
    }

    fun render(context: Context, manager: AppWidgetManager, widgetId: Int) {
      val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      val views = RemoteViews(context.packageName, R.layout.emergency_widget)

      val headline = prefs.getString(KEY_HEADLINE, "EMERGENCY") ?: "EMERGENCY"
      val live = prefs.getBoolean(KEY_LIVE, false)
      val phone = prefs.getString(KEY_PHONE, "") ?: ""
      // The fallback text applies only while KEY_SUB was never written. setState stores "" for a
      // null sub, which then shows an empty line.
      val sub = prefs.getString(KEY_SUB, null)
        ?: if (phone.isEmpty()) "No camp number set yet" else "Tap to call $phone"

      views.setTextViewText(R.id.emg_headline, headline)
      views.setTextViewText(R.id.emg_sub, sub)

      // Cooldown countdown + disabled state on the CALL button.
      val remaining = lockRemaining(prefs)
      views.setTextViewText(
        R.id.emg_call,
        when {
          remaining > 0L -> "SENT · ${clockFace(remaining)}"
          phone.isEmpty() -> "SEND ALERT"
          else -> "CALL + ALERT"
        },
      )
      // The button stays clickable while locked. onReceive ignores the tap and only repaints.
      val locked = remaining > 0L
      views.setInt(
        R.id.emg_call,
        "setBackgroundResource",
        if (locked) R.drawable.emg_call_bg_locked else R.drawable.emg_call_bg,
      )
      views.setTextColor(
        R.id.emg_call,
        if (locked) 0xFFFFE9E9.toInt() else 0xFFA50E0E.toInt(),
      )

      // Whole card switches to the "live" colours while live.
      views.setInt(
        R.id.emg_root,
        "setBackgroundResource",
        if (live) R.drawable.emg_widget_bg_live else R.drawable.emg_widget_bg,
      )
      views.setImageViewResource(
        R.id.emg_dot,
        if (live) R.drawable.emg_dot_live else R.drawable.emg_dot,
      )
      views.setTextViewText(R.id.emg_badge, if (live) "LIVE" else "READY")

      // FLAG_IMMUTABLE is required for PendingIntents from API 31. The explicit component means
      // only this provider receives ACTION_CALL.
      val callIntent = PendingIntent.getBroadcast(
        context,
        1,
        Intent(context, EmergencyWidget::class.java).setAction(ACTION_CALL),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
      views.setOnClickPendingIntent(R.id.emg_call, callIntent)

      views.setOnClickPendingIntent(R.id.emg_root, openAppIntent(context))

      manager.updateAppWidget(widgetId, views)
    }

    // Milliseconds left in the cooldown since the last tap, or 0.
    fun lockRemaining(prefs: SharedPreferences): Long {
      val lastFired = prefs.getLong(KEY_LAST_FIRED, 0L)
      // A never-fired widget, or a cleared timestamp of 0 or less, is never locked.
      if (lastFired <= 0L) return 0L
      // For example, lastFired 1_000_000 and now 1_120_000 give 1_000_000 + 600_000 − 1_120_000 =
      // 480_000 ms, which displays as 8:00.
      val left = lastFired + COOLDOWN_MS - System.currentTimeMillis()
      // A timestamp implausibly far in the future (clock jumped back on
      // the device) fails open so the button can't stay locked.
      if (left > COOLDOWN_MS) return 0L
      return if (left > 0L) left else 0L
    }

    fun clockFace(millis: Long): String {
      // Rounds up to whole seconds, so 61_001 ms shows "1:02" and 1 ms shows "0:01". A locked
      // button never reads 0:00.
      val total = (millis + 999L) / 1000L
      val minutes = total / 60L
      val seconds = total % 60L
      return "$minutes:${seconds.toString().padStart(2, '0')}"
    }

    // "Open the app" intent for taps on the card body, built from the
    // package's launcher Intent.
    private fun openAppIntent(context: Context): PendingIntent {
      val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
          ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) ?: Intent()
      return PendingIntent.getActivity(
        context,
        0,
        launchIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
    }
  }
}
