/*
 * Exposes the SMS sender to JavaScript as the "SmsSender" module. start() stores site, name,
 * cookie and an "on" flag in SmsService's preferences, starts SmsService and schedules Watchdog;
 * stop() clears the flag and undoes both. Other methods store a new cookie, run a one-off test
 * send, or open system settings screens. Most methods resolve their promise with state(), a
 * snapshot of shared fields from SmsService, Watchdog and Renew.
 */
package camps.com.smssender;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

public class SmsSenderModule extends ReactContextBaseJavaModule {
  private final ReactApplicationContext ctx;

  public SmsSenderModule(ReactApplicationContext ctx) {
    super(ctx);
    this.ctx = ctx;
  }

  @Override public String getName() { return "SmsSender"; }

  @ReactMethod
  public void start(String site, String name, String cookie, Promise p) {
    try {
      // A missing site rejects before anything is stored, so earlier settings stay untouched.
      if (site == null || site.isEmpty()) {
        p.reject("ENOSITE", "no site"); return;
      }
      // An empty name falls back to Build.MODEL, and a null cookie is stored as "", which
      // Outbox.cookie() treats as having no saved copy.
      SmsService.prefs(ctx).edit()
          .putString("site", site)
          .putString("name", name == null || name.isEmpty() ? Build.MODEL : name)
          .putString("cookie", cookie == null ? "" : cookie)
          .putBoolean("on", true).apply();
      Intent i = new Intent(ctx, SmsService.class);
      // From API 26 a service started this way must be started with startForegroundService.
      if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i);
      else ctx.startService(i);
      Watchdog.schedule(ctx, Watchdog.EVERY_MS);
      p.resolve(state());
    } catch (Exception e) {
      p.reject("ESTART", e);
    }
  }

  @ReactMethod
  public void stop(Promise p) {
    // The flag is cleared and status set directly, so state() reports "stopped" at once rather
    // than waiting on the service.
    SmsService.prefs(ctx).edit().putBoolean("on", false).apply();
    Watchdog.cancel(ctx);
    ctx.stopService(new Intent(ctx, SmsService.class));
    SmsService.status = "stopped";
    p.resolve(state());
  }

  /** Stores a fresh copy of the session cookie. */
  @ReactMethod
  public void setCookie(String cookie, Promise p) {
    SmsService.prefs(ctx).edit()
        .putString("cookie", cookie == null ? "" : cookie).apply();
    p.resolve(true);
  }

  @ReactMethod
  public void status(Promise p) { p.resolve(state()); }

  /** Manual check: attempt one send now and report the error, if any. */
  @ReactMethod
  public void test(String number, String text, Promise p) {
    // The send runs on its own thread so the bridge call returns at once; a null error means
    // success, giving ok true and error null.
    new Thread(() -> {
      try {
        String err = SmsService.sendFrom(ctx, number, text);
        WritableMap r = Arguments.createMap();
        r.putBoolean("ok", err == null);
        r.putString("error", err);
        p.resolve(r);
      } catch (Exception e) {
        p.reject("ETEST", String.valueOf(e.getMessage()));
      }
    }).start();
  }

  /**
   * Failures to start an activity are swallowed, so callers always resolve true whether or not a
   * screen opened.
   */
  private void open(Intent i) {
    try {
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      ctx.startActivity(i);
    } catch (Exception ignored) {}
  }

  @ReactMethod
  public void keepAwake(Promise p) {
    open(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
        Uri.parse("package:" + ctx.getPackageName())));
    p.resolve(true);
  }

  @ReactMethod
  public void alarms(Promise p) {
    // API 31 and later has a dedicated exact-alarm permission screen; older versions get the app's
    // details page.
    if (Build.VERSION.SDK_INT >= 31) {
      open(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
          Uri.parse("package:" + ctx.getPackageName())));
    } else {
      open(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
          Uri.parse("package:" + ctx.getPackageName())));
    }
    p.resolve(true);
  }

  @ReactMethod
  public void appSettings(Promise p) {
    open(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:" + ctx.getPackageName())));
    p.resolve(true);
  }

  private WritableMap state() {
    WritableMap m = Arguments.createMap();
    m.putBoolean("on", SmsService.prefs(ctx).getBoolean("on", false));
    m.putString("status", SmsService.status);
    m.putString("error", SmsService.lastError);
    m.putDouble("lastRound", SmsService.lastRound);
    m.putInt("sentToday", SmsService.sentToday);
    m.putInt("failedToday", SmsService.failedToday);
    m.putString("name", SmsService.prefs(ctx).getString("name", Build.MODEL));
    m.putString("device", SmsService.deviceId(ctx));
    PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
    // A missing PowerManager is reported as not exempt from battery optimization.
    m.putBoolean("battery",
        pm != null && pm.isIgnoringBatteryOptimizations(ctx.getPackageName()));
    m.putBoolean("exact", Watchdog.exact(ctx));
    // Watchdog health, so a dead heartbeat is visible from the app.
    m.putDouble("lastWake", Watchdog.lastWake);
    m.putString("wakeError", Watchdog.lastError);
    m.putString("renewError", Renew.lastError);
    return m;
  }
}
