/*
 * Plays the phone network under Robolectric. install() turns off TelephonyManager's caching of
 * service handles and registers a null ISms proxy as the isms binder. answer() takes the last text
 * ShadowSmsManager recorded, clears it and fires that text's sent PendingIntent with a result
 * code.
 */
package camps.com;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ISms;

import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

/** Plays the phone network's part under Robolectric. */
public final class Phone {
  private Phone() {}

  /** Gives the phone the SMS service that SmsManager.divideMessage needs. */
  public static void install() {
    TelephonyManager.disableServiceHandleCaching();
    ShadowServiceManager.addBinderService("isms", ISms.class,
        ReflectionHelpers.createNullProxy(ISms.class));
  }

  /**
   * Answers the text sent last, if there is one: OK, or the refusal code for the refused number.
   * Gives its number and text; null when nothing waits for an answer.
   */
  public static String answer(Context context, String refused, int refusal) throws Exception {
    ShadowSmsManager network = shadowOf(context.getSystemService(SmsManager.class));
    ShadowSmsManager.TextSmsParams sent = network.getLastSentTextMessageParams();
    if (sent == null) return null;
    // Cleared before answering, so the next poll does not answer the same text twice.
    network.clearLastSentTextMessageParams();
    // A null refused matches no number, since equals(null) is false.
    sent.getSentIntent().send(context, sent.getDestinationAddress().equals(refused)
        ? refusal : android.app.Activity.RESULT_OK, null);
    return sent.getDestinationAddress() + " " + sent.getText();
  }
}
