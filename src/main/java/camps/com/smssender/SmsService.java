/*
 * Runs as a foreground service that, on one scheduled thread, takes pending outbox rows, sends
 * each as SMS and writes back "sent" or "failed" with a UTC timestamp. onStartCommand builds an
 * Outbox for the stored site, holds a partial wake lock and schedules round after one second and
 * then POLL_MS after each round ends; an ACTION_ROUND intent to a running service queues one extra
 * round. round stops overlapping runs, resets the day's counters when the local date changes, and
 * on SignedOut tries one session renewal before posting a sign-in alert. Static volatile fields
 * share status, error and counts with other code, and onDestroy and onTaskRemoved ask Watchdog for
 * a restart while the "on" preference is set.
 */
package camps.com.smssender;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.SmsManager;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Foreground service that polls the outbox, sends the pending rows as SMS and
 * writes each result back. It also posts a heartbeat with the battery level
 * and the day's count, and keeps a partial wake lock while it runs.
 */
public class SmsService extends Service {
    static final String CHANNEL = "camps-sms-sender";
    static final String ALERT_CHANNEL = "camps-sms-signin";
    /**
     * NOTE is the foreground notification id and ALERT the sign-in alert id; ALERT is also the
     * alert's PendingIntent request code, so its tap intent stays apart from the foreground one
     * built with code 0.
     */
    static final int NOTE = 7101;
    static final int ALERT = 7103;
    /** Delay between two polls of the outbox. */
    static final long POLL_MS = 2000;
    /** Minimum time between two heartbeats. */
    static final long HEARTBEAT_MS = 30 * 1000;
    /** Pause between two SMS. */
    static final long GAP_MS = 1000;

    static final String PREFS = "camps-sms-sender";
    /**
     * Action of the per-part send-result broadcasts; sendFrom limits them to this package.
     */
    static final String SENT = "camps.com.smssender.SMS_SENT";
    static final String ACTION_ROUND = "camps.com.smssender.ROUND";

    /**
     * Written by the loop thread and read elsewhere without locks; being static, they last as long
     * as the process, not the service instance.
     */
    static volatile String status = "stopped";
    static volatile String lastError = "";
    static volatile long lastRound = 0;
    static volatile int sentToday = 0;
    static volatile int failedToday = 0;
    /**
     * Local yyyy-MM-dd of the last round; when it changes, sentToday and failedToday go back to 0.
     */
    static volatile String today = "";

    /**
     * Null before the first start and after onDestroy; that decides whether onStartCommand creates
     * the schedule or only queues an extra round.
     */
    private ScheduledExecutorService loop;
    private PowerManager.WakeLock lock;
    private Outbox outbox;
    /**
     * Makes a round that starts while another is running return at once.
     */
    private final AtomicBoolean inRound = new AtomicBoolean(false);
    /** True while the sign-in alert is showing; cleared after a round that
     *  gets through. */
    private volatile boolean signedOutSaid = false;
    /** When the last heartbeat was posted. */
    private long lastBeat = 0;
    /**
     * Starts empty so the first note call always posts.
     */
    private String lastNote = "";

    /**
     * Shared private preferences, also read by Watchdog for the "on" flag.
     */
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    /**
     * 'T' and 'Z' are literal text, so the output is correct only because the zone is set to UTC
     * on the next line; a new formatter per call means no instance is shared between threads.
     */
    static String iso(java.util.Date d) {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US);
        f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String site = prefs(this).getString("site", "");
        // Without a site there is nothing to poll; START_NOT_STICKY keeps the system from
        // recreating the service.
        if (site.isEmpty()) { stopSelf(); return START_NOT_STICKY; }
        // Rebuilt on every start command, so a changed site takes effect on the next round.
        outbox = new Outbox(this, site);

        startForegroundNote("Sending SMS from the outbox");
        if (lock == null) {
            lock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "camps:sms");
            // Not reference-counted, so the repeated acquire calls here and in round are undone by
            // the single release in onDestroy.
            lock.setReferenceCounted(false);
        }
        if (!lock.isHeld()) lock.acquire();
        if (loop == null) {
            loop = Executors.newSingleThreadScheduledExecutor();
            // The delay counts from the end of one round, so a long round of ten sends does not
            // queue rounds back to back.
            loop.scheduleWithFixedDelay(this::round, 1000, POLL_MS, TimeUnit.MILLISECONDS);
        } else if (intent != null && ACTION_ROUND.equals(intent.getAction())) {
            loop.execute(this::round);
        }
        // Watchdog reuses one PendingIntent, so this pushes the pending alarm EVERY_MS ahead
        // instead of adding another.
        Watchdog.schedule(this, Watchdog.EVERY_MS);
        status = "running";
        // After the system recreates a sticky service the intent can be null, which the null check
        // above handles.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // The task was removed; if sending is still on, ask for a wake-up.
        if (prefs(this).getBoolean("on", false))
            Watchdog.schedule(this, 30 * 1000);
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts a running round; sendFrom rethrows the interrupt, so a claimed
        // row stays in "sending".
        if (loop != null) loop.shutdownNow();
        loop = null;
        if (lock != null && lock.isHeld()) lock.release();
        status = "stopped";
        // If the user still wants sending on, ask the watchdog to start the
        // service again. The flag is checked again when the alarm arrives.
        if (prefs(this).getBoolean("on", false))
            Watchdog.schedule(this, 60 * 1000);
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent i) { return null; }

    /**
     * Falls back to an empty intent when the package has no launch activity; request code n keeps
     * the two notifications' PendingIntents separate under FLAG_UPDATE_CURRENT.
     */
    private PendingIntent openApp(int n) {
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (open == null) open = new Intent();
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(this, n, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void startForegroundNote(String text) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CHANNEL) == null)
            nm.createNotificationChannel(new NotificationChannel(
                    CHANNEL, "SMS sender", NotificationManager.IMPORTANCE_LOW));
        Notification n = (Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CHANNEL)
                : new Notification.Builder(this))
                .setContentTitle("Bluefield Tours · SMS sender")
                .setContentText(text)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setOngoing(true).setContentIntent(openApp(0)).build();
        // On API 34 and up the foreground service type is passed explicitly.
        if (Build.VERSION.SDK_INT >= 34)
            startForeground(NOTE, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
        else
            startForeground(NOTE, n);
    }

    /** Refreshes the foreground notification only when its text changes. */
    private void note(String text) {
        if (text.equals(lastNote)) return;
        lastNote = text;
        // Failures are dropped so a notification problem cannot end the round.
        try { startForegroundNote(text); } catch (Exception ignored) {}
    }

    static String deviceId(Context c) {
        String id = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Devices without an ANDROID_ID all report the same "phone" id.
        return id == null ? "phone" : id;
    }

    private int battery() {
        BatteryManager bm = (BatteryManager) getSystemService(BATTERY_SERVICE);
        // Shows up in the heartbeat as "Battery -1%".
        if (bm == null) return -1;
        return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    private void round() {
        if (!inRound.compareAndSet(false, true)) return;
        // Take the wake lock again if it was lost.
        if (lock != null && !lock.isHeld()) lock.acquire();
        try {
            lastRound = System.currentTimeMillis();
            String d = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
                    .format(new java.util.Date());
            // Uses the local time zone, unlike iso, so counters reset at local midnight.
            if (!d.equals(today)) { today = d; sentToday = 0; failedToday = 0; }
            try {
                work();
            } catch (Outbox.SignedOut expired) {
                // Try to renew the session once; retry the rows only if that
                // worked.
                if (Renew.blocking(this, prefs(this)
                        .getString("site", ""), 45_000)) {
                    // forgetDigest runs before work is retried after a successful renewal.
                    outbox.forgetDigest();
                    work();
                } else {
                    throw expired;
                }
            }
            // Reached only when work returned normally; other errors leave the alert showing.
            if (signedOutSaid) { signedOutSaid = false; cancelSignInAlert(); }
        } catch (Outbox.SignedOut expired) {
            status = "signed-out";
            lastError = "Signed out: open Bluefield Tours and sign in again";
            note(lastError);
            signInAlert();
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the executor and leaves status unchanged.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            status = "error";
            // A null message becomes the text "null".
            lastError = String.valueOf(e.getMessage());
            note("Trouble: " + lastError);
        } finally {
            // Frees the guard on every exit path, including thrown errors.
            inRound.set(false);
        }
    }

    private void work() throws Exception {
        // Checked before the heartbeat, so a signed-out phone posts nothing.
        if (!outbox.signedIn()) throw new Outbox.SignedOut();
        String name = prefs(this).getString("name", Build.MODEL);
        String id = deviceId(this);

        // Post a heartbeat at most every HEARTBEAT_MS, even when the outbox
        // is empty.
        if (System.currentTimeMillis() - lastBeat >= HEARTBEAT_MS) {
            outbox.heartbeat(id, name, "Battery " + battery() + "% · "
                    + sentToday + " sent today", iso(new java.util.Date()));
            lastBeat = System.currentTimeMillis();
        }

        // At most 10 rows per round, fetched for this device id.
        JSONArray rows = outbox.pending(10, id);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            int rowId = row.getInt("Id");
            // A row with no stored count is written with Attempts 1 on its first try.
            int attempts = row.optInt("Attempts", 0) + 1;
            // Claim the row before sending it.
            outbox.merge(rowId, new JSONObject()
                    .put("SmsState", "sending").put("Device", name).put("Attempts", attempts));

            // Blocks for up to 90 seconds while the network answers.
            String err = sendFrom(this, row.optString("ToPhone"), row.optString("Body"));
            JSONObject result = new JSONObject().put("SentAt", iso(new java.util.Date()));
            if (err == null) {
                result.put("SmsState", "sent").put("SmsError", "");
                sentToday++;
            } else {
                result.put("SmsState", "failed").put("SmsError", err);
                failedToday++;
            }
            outbox.merge(rowId, result);
            // Pauses only between rows: 10 rows add 9 seconds.
            if (i < rows.length() - 1) Thread.sleep(GAP_MS);
        }
        status = "running";
        lastError = "";
        // For example "On · 3 sent today · 1 failed"; the failed part is left out at 0.
        note("On · " + sentToday + " sent today"
                + (failedToday > 0 ? " · " + failedToday + " failed" : ""));
    }

    /** Tells the phone owner once that the account has to sign in again. */
    private void signInAlert() {
        // Posts once per signed-out spell; round clears the flag after a round that gets through.
        if (signedOutSaid) return;
        signedOutSaid = true;
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= 26
                    && nm.getNotificationChannel(ALERT_CHANNEL) == null)
                nm.createNotificationChannel(new NotificationChannel(ALERT_CHANNEL,
                        "SMS sender needs sign-in", NotificationManager.IMPORTANCE_HIGH));
            String text = "Microsoft asked for the account to sign in again. Open Bluefield Tours and sign in; the SMS go on by themselves.";
            Notification n = (Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(this, ALERT_CHANNEL)
                    : new Notification.Builder(this))
                    .setContentTitle("SMS sending is paused")
                    .setContentText(text)
                    .setStyle(new Notification.BigTextStyle().bigText(text))
                    .setSmallIcon(android.R.drawable.stat_notify_error)
                    .setAutoCancel(true).setContentIntent(openApp(ALERT)).build();
            // Uses the fixed ALERT id, so a later alert replaces an earlier one.
            nm.notify(ALERT, n);
        } catch (Exception ignored) {}
    }

    private void cancelSignInAlert() {
        try { ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(ALERT); }
        catch (Exception ignored) {}
    }

    /**
     * Sends one text and waits for the network's result for every part.
     * Returns null when it was sent, otherwise the reason it failed.
     */
    static String sendFrom(Context c, String to, String text) throws InterruptedException {
        // Such a row is marked failed with this text without a send attempt.
        if (to == null || to.isEmpty() || text == null || text.isEmpty())
            return "No number or no text";
        SmsManager sms = Build.VERSION.SDK_INT >= 31
                ? c.getSystemService(SmsManager.class)
                : SmsManager.getDefault();
        // One latch count per part; the receiver counts each result down.
        ArrayList<String> parts = sms.divideMessage(text);
        CountDownLatch left = new CountDownLatch(parts.size());
        AtomicReference<String> failure = new AtomicReference<>(null);
        // Request codes start at the low 16 bits of the clock and rise per part, for example
        // 0x1235 and 0x1236 when the clock ends in 0x1234, so each part gets its own one-shot
        // PendingIntent instead of sharing one.
        AtomicInteger req = new AtomicInteger((int) (System.currentTimeMillis() & 0xFFFF));

        BroadcastReceiver verdict = new BroadcastReceiver() {
            @Override public void onReceive(Context ctx, Intent i) {
                int code = getResultCode();
                // First failing segment decides the row's error.
                if (code != Activity.RESULT_OK) failure.compareAndSet(null, reason(code));
                left.countDown();
            }
        };
        IntentFilter f = new IntentFilter(SENT);
        // Registered before sending so no result can arrive unheard; on API 33 and up it is not
        // exported.
        if (Build.VERSION.SDK_INT >= 33)
            c.registerReceiver(verdict, f, Context.RECEIVER_NOT_EXPORTED);
        else
            c.registerReceiver(verdict, f);
        try {
            ArrayList<PendingIntent> pis = new ArrayList<>();
            for (int i = 0; i < parts.size(); i++) {
                Intent it = new Intent(SENT).setPackage(c.getPackageName());
                pis.add(PendingIntent.getBroadcast(c, req.incrementAndGet(), it,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));
            }
            // A single part goes through sendTextMessage with the one PendingIntent.
            if (parts.size() == 1) sms.sendTextMessage(to, null, text, pis.get(0), null);
            else sms.sendMultipartTextMessage(to, null, parts, pis, null);
            // After a timeout the receiver is unregistered, so late results are dropped.
            if (!left.await(90, TimeUnit.SECONDS))
                return "No answer from the network in 90 seconds";
            // Null when every part reported RESULT_OK.
            return failure.get();
        } catch (SecurityException e) {
            // Thrown when the SMS permission is not granted.
            return "SMS permission is off on the phone";
        } catch (InterruptedException e) {
            // The service is going: the round ends and the row is left as it is.
            throw e;
        } catch (Exception e) {
            return String.valueOf(e.getMessage());
        } finally {
            // Unregisters on every exit, including the rethrown interrupt.
            try { c.unregisterReceiver(verdict); } catch (Exception ignored) {}
        }
    }

    /**
     * Codes not listed here, such as a generic failure, fall to the default text with the number.
     */
    private static String reason(int code) {
        switch (code) {
            case SmsManager.RESULT_ERROR_RADIO_OFF:
                return "Phone radio is off (airplane mode?)";
            case SmsManager.RESULT_ERROR_NO_SERVICE:
                return "No service";
            case SmsManager.RESULT_ERROR_LIMIT_EXCEEDED:
                return "Android's sending limit reached";
            case SmsManager.RESULT_ERROR_SHORT_CODE_NOT_ALLOWED:
                return "Short code not allowed";
            case SmsManager.RESULT_ERROR_NULL_PDU:
                return "Message could not be built";
            default:
                return "Carrier refused (code " + code + ")";
        }
    }
}
