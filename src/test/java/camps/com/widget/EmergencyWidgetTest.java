/*
 * Robolectric tests of the emergency home-screen widget and its module, with the shadow
 * AppWidgetManager playing the launcher. Each test pins a widget and drives it through the module
 * via Bridge or a tap. It then reads the redrawn views back with getViewFor. setState always sends
 * the headline STORM DRILL. tapCall clicks CALL and idles the main looper, so the click's work has
 * run before any check.
 */
package camps.com.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

import camps.com.Bridge;
import camps.com.R;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class EmergencyWidgetTest {
  private Application app;
  private EmergencyWidgetModule module;
  private ShadowAppWidgetManager launcher;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    module = (EmergencyWidgetModule) Bridge.modules(app).get("EmergencyWidget");
    launcher = shadowOf(AppWidgetManager.getInstance(app));
  }

  private static String text(View widget, int id) {
    return ((TextView) widget.findViewById(id)).getText().toString();
  }

  private void setState(String phone, String camp, boolean live) throws Exception {
    WritableMap state = Arguments.createMap();
    state.putString("phone", phone);
    state.putString("camp", camp);
    state.putString("headline", "STORM DRILL");
    state.putBoolean("live", live);
    assertEquals(true, Bridge.call(p -> module.setState(state, p)));
  }

  /** The launcher's part: a tap on the widget's CALL button. */
  private void tapCall(View widget) {
    widget.findViewById(R.id.emg_call).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void drawsItsDefaultsThenTheStateFromJs() throws Exception {
    int id = launcher.createWidget(EmergencyWidget.class, R.layout.emergency_widget);
    View widget = launcher.getViewFor(id);
    assertEquals("EMERGENCY", text(widget, R.id.emg_headline));
    assertEquals("No camp number set yet", text(widget, R.id.emg_sub));
    assertEquals("SEND ALERT", text(widget, R.id.emg_call));
    assertEquals("READY", text(widget, R.id.emg_badge));

    // Live true turns the badge to LIVE and the button to CALL + ALERT.
    setState("+15550100", "Pine Lake", true);
    // Fetched again, so the checks read the views as drawn after setState.
    widget = launcher.getViewFor(id);
    assertEquals("STORM DRILL", text(widget, R.id.emg_headline));
    assertEquals("Tap to call +15550100", text(widget, R.id.emg_sub));
    assertEquals("CALL + ALERT", text(widget, R.id.emg_call));
    assertEquals("LIVE", text(widget, R.id.emg_badge));
  }

  @Test
  public void aTapCallsStartsTheRaiseAndLocksTheButton() throws Exception {
    // With CALL_PHONE granted the tap places the call itself; the dialler test leaves the
    // permission out.
    shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
    int id = launcher.createWidget(EmergencyWidget.class, R.layout.emergency_widget);
    setState("+15550100", "Pine Lake", false);
    // Taken before the tap, so the pending call's time must be at least this value.
    long before = System.currentTimeMillis();
    tapCall(launcher.getViewFor(id));

    Intent call = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_CALL, call.getAction());
    assertEquals("tel:+15550100", call.getDataString());
    Intent raise = shadowOf(app).getNextStartedService();
    assertEquals(EmergencyRaiseService.class.getName(), raise.getComponent().getClassName());
    // The button shows SENT and a ten-minute countdown. Allowing 10:00 down to 9:50 leaves room
    // for the clock to move during the test.
    assertTrue(text(launcher.getViewFor(id), R.id.emg_call).matches("SENT · (10:00|9:5\\d)"));

    // Android's part: the service that the tap started hands its task to JS.
    Robolectric.buildService(EmergencyRaiseService.class, raise).create().startCommand(0, 1);
    // started is static and never cleared here, so the last entry is this test's task.
    HeadlessJsTaskConfig task = HeadlessJsTaskService.started.get(HeadlessJsTaskService.started.size() - 1);
    assertEquals("EmergencyRaise", task.getTaskKey());
    // tappedAt arrives in the task data as a double, so the intent's long is cast before
    // comparing; -1 comes back only if the extra is missing.
    assertEquals((double) raise.getLongExtra("tappedAt", -1), task.getData().toHashMap().get("tappedAt"));

    Map<?, ?> pending = (Map<?, ?>) Bridge.call(module::consumePendingCall);
    assertEquals("Pine Lake", pending.get("camp"));
    assertTrue((Double) pending.get("at") >= before);
    // The pending call is handed out once, and a second read gives null.
    assertNull(Bridge.call(module::consumePendingCall));

    // A second tap during the cool-down only repaints.
    tapCall(launcher.getViewFor(id));
    assertNull(shadowOf(app).getNextStartedActivity());
    assertNull(shadowOf(app).getNextStartedService());
    assertNull(Bridge.call(module::consumePendingCall));
  }

  @Test
  public void withoutCallPermissionATapOpensTheDialler() throws Exception {
    int id = launcher.createWidget(EmergencyWidget.class, R.layout.emergency_widget);
    setState("+15550100", "Pine Lake", false);
    tapCall(launcher.getViewFor(id));
    Intent dial = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_DIAL, dial.getAction());
    assertEquals("tel:+15550100", dial.getDataString());
  }

  @Test
  public void markFiredShowsTheCountdownAndLastFiredReadsItBack() throws Exception {
    int id = launcher.createWidget(EmergencyWidget.class, R.layout.emergency_widget);
    // Fired 61,000 ms ago: 600 s minus 61 s leaves 539 s, shown as 8:59, or 8:58 if a second
    // passes before the check.
    double at = System.currentTimeMillis() - 61_000;
    assertEquals(true, Bridge.call(p -> module.markFired(at, p)));
    assertTrue(text(launcher.getViewFor(id), R.id.emg_call).matches("SENT · 8:5[89]"));
    // lastFired gives back the time that markFired stored.
    assertEquals(at, Bridge.call(module::lastFired));
  }

  @Test
  public void pinningFollowsTheLauncher() throws Exception {
    // Not pinned before any widget exists, and requestPin gives false while the launcher cannot
    // pin.
    assertEquals(false, Bridge.call(module::isPinned));
    assertEquals(false, Bridge.call(module::requestPin));
    launcher.setRequestPinAppWidgetSupported(true);
    assertEquals(true, Bridge.call(module::requestPin));
    // Pinning one widget is enough for isPinned.
    launcher.createWidget(EmergencyWidget.class, R.layout.emergency_widget);
    assertEquals(true, Bridge.call(module::isPinned));
  }
}
