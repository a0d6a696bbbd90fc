/*
 * Drives the whole app once under Robolectric and prints each step. It builds the modules with
 * Bridge, pins one EmergencyWidget, sets its phone and camp from system properties, and taps CALL.
 * It then creates the EmergencyRaiseService that the tap started and prints the headless tasks it
 * recorded. Next it installs Phone's SMS service, starts the sender with the site, name and cookie
 * properties, creates SmsService and answers every sent text OK until the deadline. Last it stops
 * the sender and destroys the service. A rejected or unsettled promise fails the run through
 * Bridge.call.
 */
package camps.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

import camps.com.smssender.SmsSenderModule;
import camps.com.smssender.SmsService;
import camps.com.widget.EmergencyRaiseService;
import camps.com.widget.EmergencyWidget;
import camps.com.widget.EmergencyWidgetModule;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Runs the app under Robolectric, playing only what is not here: React Native (the JS calls),
 * the launcher (one pinned widget and a tap on CALL), Android (creating the services that were
 * started) and the phone network (an OK for every text).
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
  /**
   * Joins the badge, headline, sub line and CALL button texts in that order. The first text gets
   * no separator because the builder is still empty, so the output reads a | b | c | d.
   */
  private static String words(View widget) {
    StringBuilder b = new StringBuilder();
    for (int id : new int[] {R.id.emg_badge, R.id.emg_headline, R.id.emg_sub, R.id.emg_call}) {
      b.append(b.length() == 0 ? "" : " | ").append(((TextView) widget.findViewById(id)).getText());
    }
    return b.toString();
  }

  @Test
  public void run() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Map<String, NativeModule> modules = Bridge.modules(app);
    EmergencyWidgetModule widget = (EmergencyWidgetModule) modules.get("EmergencyWidget");
    SmsSenderModule sender = (SmsSenderModule) modules.get("SmsSender");

    ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(app));
    int id = launcher.createWidget(EmergencyWidget.class, R.layout.emergency_widget);
    WritableMap state = Arguments.createMap();
    state.putString("phone", System.getProperty("phone", "+15550100"));
    state.putString("camp", System.getProperty("camp", "Pine Lake"));
    System.out.println("EmergencyWidget.setState: " + Bridge.call(p -> widget.setState(state, p)));
    System.out.println("widget before the tap: " + words(launcher.getViewFor(id)));
    launcher.getViewFor(id).findViewById(R.id.emg_call).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("widget after the tap:  " + words(launcher.getViewFor(id)));
    System.out.println("EmergencyWidget.consumePendingCall: " + Bridge.call(widget::consumePendingCall));
    // Takes the intent the tap started. Robolectric starts nothing by itself, so creating the
    // service here is what puts its task on the headless list printed next.
    Robolectric.buildService(EmergencyRaiseService.class, shadowOf(app).getNextStartedService())
        .create().startCommand(0, 1);
    for (HeadlessJsTaskConfig task : HeadlessJsTaskService.started) {
      System.out.println("headless task: " + task.getTaskKey() + " " + task.getData());
    }

    Phone.install();
    // The site property must be set: SmsSenderTest shows that start with an empty site is rejected
    // with ENOSITE, and Bridge.call then throws.
    System.out.println("SmsSender.start: " + Bridge.call(p -> sender.start(
        System.getProperty("site", ""), System.getProperty("name", "Office phone"),
        System.getProperty("cookie", ""), p)));
    Intent started = shadowOf(app).getNextStartedService();
    ServiceController<SmsService> service =
        Robolectric.buildService(SmsService.class, started).create().startCommand(0, 1);
    // The seconds property, 10 unless set, becomes a deadline: 10 gives 10,000 ms from now.
    long end = System.currentTimeMillis() + 1000 * Long.parseLong(System.getProperty("seconds", "10"));
    while (System.currentTimeMillis() < end) {
      // With no refused number every text is answered RESULT_OK. Only the last sent text is
      // answered on each pass.
      String sent = Phone.answer(app, null, 0);
      if (sent != null) System.out.println("SMS sent: " + sent);
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    System.out.println("SmsSender.stop: " + Bridge.call(sender::stop));
    service.destroy();
    System.out.println("SmsSender.status: " + Bridge.call(sender::status));
  }
}
