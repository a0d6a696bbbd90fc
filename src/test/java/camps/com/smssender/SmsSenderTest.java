/*
 * Robolectric tests of the SMS sender module and SmsService against a SharePoint test server that
 * holds the outbox list. setUp gets the module through Bridge, starts a server for COOKIE and
 * installs Phone's SMS service. A test calls start and creates the service by hand from the intent
 * that start issued. It then lets until() play the network, answering texts and idling the main
 * looper, while it checks rows, status, heartbeats, notifications and alarms. tearDown destroys
 * any service still held, so a test that destroys its own sets the field to null.
 */
package camps.com.smssender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SmsManager;

import com.facebook.react.bridge.Promise;

import camps.com.Bridge;
import camps.com.Phone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSmsManager;

import sharepoint.SharePoint;

@RunWith(RobolectricTestRunner.class)
public class SmsSenderTest {
  /**
   * Session cookie handed to the server. The lost-session test starts with FedAuth=expired instead
   * and expects signed-out.
   */
  private static final String COOKIE = "FedAuth=camp-session";
  /** The number the phone network refuses. */
  private static final String REFUSED = "+15550199";

  private Application app;
  private SmsSenderModule module;
  private SharePoint site;
  private String url;
  private ServiceController<SmsService> service;
  /**
   * Number and text of every text until() answered, in order.
   */
  private final List<String> texts = new ArrayList<>();

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    module = (SmsSenderModule) Bridge.modules(app).get("SmsSender");
    site = new SharePoint(0, COOKIE);
    url = "http://127.0.0.1:" + site.port() + "/sites/camp";
    Phone.install();
  }

  @After
  public void tearDown() throws Exception {
    if (service != null) service.destroy();
    site.close();
  }

  private static Map<?, ?> call(Consumer<Promise> method) {
    return (Map<?, ?>) Bridge.call(method);
  }

  private Map<?, ?> status() {
    return call(module::status);
  }

  /** Android's part: creates the service that a call started. */
  private void createService() {
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(SmsService.class.getName(), started.getComponent().getClassName());
    service = Robolectric.buildService(SmsService.class, started).create().startCommand(0, 1);
  }

  /** The phone network's part until the condition holds: it answers every text, refusing one number. */
  private void until(BooleanSupplier condition) throws Exception {
    // Thirty seconds, after which the loop fails with timed out.
    long end = System.currentTimeMillis() + 30_000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      // Only one text can be answered per pass, since Phone.answer takes only the last. REFUSED
      // gets RESULT_ERROR_NO_SERVICE, which the tests expect to read back as No service.
      String sent = Phone.answer(app, REFUSED, SmsManager.RESULT_ERROR_NO_SERVICE);
      if (sent != null) texts.add(sent);
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
  }

  /**
   * Adds a pending outbox row. sendFrom decides which device may send it, as the first test shows.
   */
  private Map<String, Object> queue(String to, String body, String sendFrom) {
    Map<String, Object> row = new HashMap<>();
    row.put("SmsState", "pending");
    row.put("ToPhone", to);
    row.put("Body", body);
    row.put("SendFrom", sendFrom);
    return site.add(row);
  }

  private Map<String, Object> row(Object id) {
    for (Map<String, Object> r : site.rows()) if (r.get("Id").equals(id)) return r;
    return null;
  }

  private List<Map<String, Object>> heartbeats() {
    List<Map<String, Object>> out = new ArrayList<>();
    // Heartbeats are rows whose SmsKind is device. The constant goes first, so rows without a kind
    // are skipped.
    for (Map<String, Object> r : site.rows()) if ("device".equals(r.get("SmsKind"))) out.add(r);
    return out;
  }

  @Test
  public void startSendsThisDevicesRowsAndWritesEachBack() throws Exception {
    String me = (String) status().get("device");
    Object any = queue("+15550101", "Bus leaves at 9", null).get("Id");
    Object mine = queue("+15550102", "Lunch moved to 1", me).get("Id");
    Object other = queue("+15550103", "For the other phone", "another-device").get("Id");
    // Worked example of sendFrom: rows with null, this device's id or an empty string are sent
    // here, and another-device stays pending.
    Object refused = queue(REFUSED, "Lights out at 10", "").get("Id");

    Map<?, ?> state = call(p -> module.start(url, "Office phone", COOKIE, p));
    assertEquals(true, state.get("on"));
    createService();
    // The refused text goes out last, as the texts order below shows, so its failure means the
    // round has passed every other row.
    until(() -> "failed".equals(row(refused).get("SmsState")));

    for (Object id : new Object[] {any, mine}) {
      assertEquals("sent", row(id).get("SmsState"));
      assertEquals("", row(id).get("SmsError"));
      assertEquals(1, row(id).get("Attempts"));
      assertEquals("Office phone", row(id).get("Device"));
      assertNotNull(row(id).get("SentAt"));
    }
    assertEquals("pending", row(other).get("SmsState"));
    assertEquals("No service", row(refused).get("SmsError"));
    assertEquals(List.of("+15550101 Bus leaves at 9", "+15550102 Lunch moved to 1",
        REFUSED + " Lights out at 10"), texts);

    List<Map<String, Object>> beats = heartbeats();
    assertEquals(1, beats.size());
    // The heartbeat row is titled device: followed by the id, and it names the device in ToName.
    assertEquals("device:" + me, beats.get(0).get("Title"));
    assertEquals("Office phone", beats.get(0).get("ToName"));
    state = status();
    assertEquals("running", state.get("status"));
    // The counts agree with the rows: two sent and one refused.
    assertEquals(2, state.get("sentToday"));
    assertEquals(1, state.get("failedToday"));

    // A service started again finds its heartbeat row and updates it.
    Object firstBeat = beats.get(0).get("SentAt");
    service.destroy();
    // Built without an intent and with startId 2, as a restart would be. The loop waits for the
    // heartbeat's SentAt to move, and the size check shows no second row was added.
    service = Robolectric.buildService(SmsService.class).create().startCommand(0, 2);
    until(() -> !firstBeat.equals(heartbeats().get(0).get("SentAt")));
    assertEquals(1, heartbeats().size());
  }

  @Test
  public void destroyingTheServiceMidSendLeavesTheRowAndSendsNoMore() throws Exception {
    Object first = queue("+15550101", "Bus leaves at 9", null).get("Id");
    Object second = queue("+15550102", "Lunch moved to 1", null).get("Id");
    call(p -> module.start(url, "Office phone", COOKIE, p));
    createService();
    ShadowSmsManager network = shadowOf(app.getSystemService(SmsManager.class));
    // Not until(): it would answer the text this test leaves unanswered.
    long end = System.currentTimeMillis() + 30_000;
    // Polls without answering, so the first text stays unanswered.
    while (network.getLastSentTextMessageParams() == null) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
    // The network has not answered the first text when the service goes.
    service.destroy();
    service = null;
    // Waits longer than GAP_MS, so a running sender would have reached the second row by now.
    Thread.sleep(SmsService.GAP_MS + 500);
    // The first row keeps sending because its sent intent never fired, and the second row was
    // never picked up.
    assertEquals("sending", row(first).get("SmsState"));
    assertEquals("pending", row(second).get("SmsState"));
  }

  @Test
  public void startWithoutASiteIsRejected() {
    // Called directly rather than through Bridge.call, which would throw on the rejection, so the
    // code can be read off the Result.
    Bridge.Result r = new Bridge.Result();
    module.start("", "Office phone", COOKIE, r);
    assertEquals("ENOSITE", r.code);
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void aLostSessionPausesWithOneAlertUntilAFreshCookie() throws Exception {
    call(p -> module.start(url, "Office phone", "FedAuth=expired", p));
    createService();
    NotificationManager notes = app.getSystemService(NotificationManager.class);
    // Waits for the ALERT notification that the paused state posts.
    until(() -> shadowOf(notes).getNotification(SmsService.ALERT) != null);
    assertEquals("signed-out", status().get("status"));
    // This test seeds no Microsoft sign-in cookie, unlike RenewTest, so renewing has nothing to
    // work from.
    assertEquals("no Microsoft sign-in to renew from", status().get("renewError"));
    assertTrue(((String) status().get("error")).startsWith("Signed out"));
    // Exactly one paused alert, found by its title extra.
    assertEquals(1, shadowOf(notes).getAllNotifications().stream()
        .filter(n -> "SMS sending is paused".equals(n.extras.getString("android.title"))).count());
    assertTrue(heartbeats().isEmpty());

    // setCookie resolves true, and the running service takes up the fresh cookie on a later round;
    // the heartbeat then appears.
    assertEquals(true, Bridge.call(p -> module.setCookie(COOKIE, p)));
    until(() -> "running".equals(status().get("status")));
    assertEquals(1, heartbeats().size());
    // The round clears the alert just after it sets the status.
    until(() -> shadowOf(notes).getNotification(SmsService.ALERT) == null);
  }

  @Test
  public void aMissingListIsReported() throws Exception {
    site.removeList();
    call(p -> module.start(url, "Office phone", COOKIE, p));
    createService();
    // The round sets the status just before the message.
    until(() -> !"".equals(status().get("error")));
    assertEquals("error", status().get("status"));
    assertEquals("No APP SMS OUTBOX list yet: open the SMS tab on the desktop once as administrator",
        status().get("error"));
  }

  @Test
  public void stopTurnsSendingOffAndCancelsTheWatchdog() throws Exception {
    call(p -> module.start(url, "Office phone", COOKIE, p));
    createService();
    ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    assertFalse(alarms.getScheduledAlarms().isEmpty());

    Map<?, ?> state = call(module::stop);
    assertEquals(false, state.get("on"));
    assertEquals("stopped", state.get("status"));
    assertEquals(SmsService.class.getName(),
        shadowOf(app).getNextStoppedService().getComponent().getClassName());
    service.destroy();
    service = null;
    // No alarm remains once the stopped service is destroyed.
    assertTrue(alarms.getScheduledAlarms().isEmpty());
  }

  @Test
  public void testSendsOneTextAndGivesTheNetworksAnswer() throws Exception {
    // A good number, the refused number and an empty one. The empty one sends no text, as the
    // texts list shows.
    for (String number : new String[] {"+15550101", REFUSED, ""}) {
      Bridge.Result r = new Bridge.Result();
      module.test(number, "Test from the office", r);
      // until() answers the test text, and r.value is set once the promise resolves.
      until(() -> r.value != null);
      Map<?, ?> answer = (Map<?, ?>) r.value;
      assertEquals(number.equals("+15550101"), answer.get("ok"));
      assertEquals(number.equals("+15550101") ? null
          : number.isEmpty() ? "No number or no text" : "No service", answer.get("error"));
    }
    assertEquals(List.of("+15550101 Test from the office", REFUSED + " Test from the office"), texts);
  }

  @Test
  public void settingsScreensOpen() {
    String[] expected = {Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
        Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Settings.ACTION_APPLICATION_DETAILS_SETTINGS};
    List<Consumer<Promise>> calls = List.of(module::keepAwake, module::alarms, module::appSettings);
    for (int i = 0; i < 3; i++) {
      assertEquals(true, Bridge.call(calls.get(i)));
      Intent screen = shadowOf(app).getNextStartedActivity();
      assertEquals(expected[i], screen.getAction());
      // Each screen is aimed at this app through a package: URI.
      assertEquals("package:camps.com", screen.getDataString());
    }
  }

  @Test
  public void theWatchdogRestartsTheSenderOnlyWhileItIsOn() throws Exception {
    call(p -> module.start(url, "Office phone", COOKIE, p));
    // Drops the intent that start issued, so the next started service can only come from the
    // alarm.
    shadowOf(app).getNextStartedService();
    ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
    // Firing the watchdog asks for a round and schedules a later alarm with a new trigger time.
    alarms.fireAlarm(alarm);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(SmsService.ACTION_ROUND, shadowOf(app).getNextStartedService().getAction());
    ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
    assertNotNull(next);
    assertNotEquals(alarm.getTriggerAtMs(), next.getTriggerAtMs());

    // An alarm that was already on its way arrives after stop().
    call(module::stop);
    // Sends the old alarm's PendingIntent directly, as if it were already in flight.
    alarm.operation.send();
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shadowOf(app).getNextStartedService());
    assertTrue(alarms.getScheduledAlarms().isEmpty());
  }
}
