package camps.com.smssender;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Alarm that starts the sender again every few minutes while sending is
 * switched on. It uses an exact alarm when the platform allows one and an
 * inexact one otherwise.
 */
public class Watchdog extends BroadcastReceiver {
    static final String ACTION = "camps.com.smssender.WATCHDOG";
    /** Time between two watchdog alarms. */
    static final long EVERY_MS = 5 * 60 * 1000;
    /**
     * Every schedule call builds a PendingIntent with the same code, component and action.
     * AlarmManager therefore replaces the earlier alarm, and at most one watchdog alarm is
     * pending.
     */
    private static final int CODE = 7102;

    /** Set when the alarm actually fires. */
    static volatile long lastWake = 0;
    /** Why the last wake could not start the sender (empty = it can). */
    static volatile String lastError = "";

    private static PendingIntent intent(Context c) {
        return PendingIntent.getBroadcast(c, CODE,
                new Intent(c, Watchdog.class).setAction(ACTION)
                        .setPackage(c.getPackageName()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** True while the platform will deliver an exact alarm (Android 12+). */
    static boolean exact(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        return am != null
                && (Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms());
    }

    static void schedule(Context c, long delayMs) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // The time is wall-clock. The AllowWhileIdle variants still fire during Doze.
        long t = System.currentTimeMillis() + delayMs;
        PendingIntent pi = intent(c);
        try {
            // Exact when allowed, otherwise inexact.
            if (exact(c))
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pi);
            else
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pi);
        } catch (SecurityException e) {
            // Exact alarms were refused after the check: fall back to an
            // inexact alarm.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pi);
        }
    }

    static void cancel(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am != null) am.cancel(intent(c));
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        // The next alarm always precedes the heavier work, so no failure
        // below can mute the chain that keeps recovery alive.
        if (!ACTION.equals(intent.getAction())) return;
        // Returning here without scheduling ends the alarm chain once sending is switched off.
        if (!SmsService.prefs(c).getBoolean("on", false)) return;
        lastWake = System.currentTimeMillis();
        schedule(c, EVERY_MS);
        // If the service is already running, ACTION_ROUND makes it run a round at once.
        Intent svc = new Intent(c, SmsService.class).setAction(SmsService.ACTION_ROUND);
        try {
            // A start the system refuses throws here, and the next alarm is already set.
            if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(svc);
            else c.startService(svc);
            lastError = "";
        } catch (Exception e) {
            // Keep the reason the service could not be started.
            lastError = String.valueOf(e.getMessage());
        }
    }
}
