package camps.com.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.os.Build

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap

/**
 * Bridges the JS side to the home-screen widget.
 *
 * The widget's RemoteViews UI cannot read JS state directly. Instead JS
 * writes a small amount of state into SharedPreferences here (camp number,
 * headline, live status) and calls [EmergencyWidget.refresh]; the widget
 * reads that back and re-renders.
 */
class EmergencyWidgetModule(private val context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context) {

  override fun getName() = "EmergencyWidget"

  /**
   * This is the same file the widget reads, so keys written here drive render and lockRemaining.
   */
  private fun prefs() =
    context.getSharedPreferences(EmergencyWidget.PREFS, Context.MODE_PRIVATE)

  /**
   * Write the given state into the widget's preferences and repaint every
   * pinned instance.
   */
  @ReactMethod
  fun setState(state: ReadableMap, promise: Promise) {
    try {
      // Only keys present in the map are written, and absent keys keep their stored values. A null
      // string is stored as "", which render treats as no phone.
      prefs().edit().apply {
        if (state.hasKey(EmergencyWidget.KEY_PHONE)) {
          putString(EmergencyWidget.KEY_PHONE, state.getString(EmergencyWidget.KEY_PHONE) ?: "")
        }
        // "camp" is never rendered. onReceive copies it into the pending-call token when the
        // button is tapped.
        if (state.hasKey("camp")) {
          putString("camp", state.getString("camp") ?: "")
        }
        if (state.hasKey(EmergencyWidget.KEY_HEADLINE)) {
          putString(
            EmergencyWidget.KEY_HEADLINE,
            state.getString(EmergencyWidget.KEY_HEADLINE) ?: "",
          )
        }
        if (state.hasKey(EmergencyWidget.KEY_SUB)) {
          putString(EmergencyWidget.KEY_SUB, state.getString(EmergencyWidget.KEY_SUB) ?: "")
        }
        if (state.hasKey(EmergencyWidget.KEY_LIVE)) {
          putBoolean(EmergencyWidget.KEY_LIVE, state.getBoolean(EmergencyWidget.KEY_LIVE))
        }
      }.apply()
      EmergencyWidget.refresh(context)
      promise.resolve(true)
    } catch (e: Exception) {
      // Failures resolve false instead of rejecting, so JS always receives a boolean.
      promise.resolve(false)
    }
  }

  /**
   * Record the last-fired time and repaint the widget's cooldown countdown.
   * The widget enforces its 10-minute lockout from this timestamp.
   */
  @ReactMethod
  fun markFired(at: Double, promise: Promise) {
    try {
      prefs()
        .edit()
        .putLong(EmergencyWidget.KEY_LAST_FIRED, at.toLong())
        .apply()
      EmergencyWidget.refresh(context)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.resolve(false)
    }
  }

  /** Last raise time (ms), so the console can restore the countdown on open. */
  @ReactMethod
  fun lastFired(promise: Promise) {
    try {
      // 0 means no tap or raise has been recorded.
      promise.resolve(prefs().getLong(EmergencyWidget.KEY_LAST_FIRED, 0L).toDouble())
    } catch (e: Exception) {
      promise.resolve(0.0)
    }
  }

  /** True when at least one emergency widget is pinned. */
  @ReactMethod
  fun isPinned(promise: Promise) {
    try {
      val ids = AppWidgetManager.getInstance(context)
        .getAppWidgetIds(ComponentName(context, EmergencyWidget::class.java))
      promise.resolve(ids.isNotEmpty())
    } catch (e: Exception) {
      promise.resolve(false)
    }
  }

  /**
   * Ask the launcher to pin the widget (API 26+). Resolves false when the
   * launcher does not support pinning.
   */
  @ReactMethod
  fun requestPin(promise: Promise) {
    try {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        promise.resolve(false)
        return
      }
      val manager = AppWidgetManager.getInstance(context)
      val provider = ComponentName(context, EmergencyWidget::class.java)
      // The request is only sent to launchers that report support for pinning.
      if (!manager.isRequestPinAppWidgetSupported) {
        promise.resolve(false)
        return
      }
      // true means the launcher accepted the request, not that the user pinned the widget.
      promise.resolve(manager.requestPinAppWidget(provider, null, null))
    } catch (e: Exception) {
      promise.resolve(false)
    }
  }

  /**
   * Pending-call token written by [EmergencyWidget.onReceive] each time
   * the CALL button is tapped.
   *
   * Returns `{at, camp}` when a tap has been recorded and clears it, or
   * null when there is none.
   */
  @ReactMethod
  fun consumePendingCall(promise: Promise) {
    try {
      val sp = prefs()
      val at = sp.getLong(EmergencyWidget.KEY_PENDING_AT, 0L)
      // A missing or non-positive timestamp means no pending tap.
      if (at <= 0L) {
        promise.resolve(null)
        return
      }
      val camp = sp.getString(EmergencyWidget.KEY_PENDING_CAMP, "") ?: ""
      // Retire the token so the same tap is only returned once.
      sp.edit()
        .remove(EmergencyWidget.KEY_PENDING_AT)
        .remove(EmergencyWidget.KEY_PENDING_CAMP)
        .apply()
      val out = Arguments.createMap().apply {
        putDouble("at", at.toDouble())
        putString("camp", camp)
      }
      promise.resolve(out)
    } catch (e: Exception) {
      // A failure reads the same to JS as having no pending tap.
      promise.resolve(null)
    }
  }

}
