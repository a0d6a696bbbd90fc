/*
 * Tests Renew.blocking against a local address where no page comes back. It seeds a Microsoft
 * sign-in cookie and expects the first renew to fail within its 1,000 ms limit with a sign-in
 * error. A second renew, given 10,000 ms, must then return false in under 5,000 ms.
 */
package camps.com.smssender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.CookieManager;

import java.util.concurrent.CompletableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RenewTest {
  private static boolean renew(long timeoutMs) throws Exception {
    // supplyAsync runs the blocking call on a pool thread, so this thread stays free to idle the
    // main looper.
    CompletableFuture<Boolean> ok = CompletableFuture.supplyAsync(() -> Renew.blocking(
        RuntimeEnvironment.getApplication(), "http://127.0.0.1:9/sites/camp", timeoutMs));
    // The hidden WebView lives on the main thread, which this test thread is.
    while (!ok.isDone()) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    return ok.get();
  }

  @Test
  public void withAMicrosoftSignInButNoPageBackItGivesUpThenCoolsDown() throws Exception {
    CookieManager.getInstance().setCookie("https://login.microsoftonline.com", "ESTSAUTH=person");
    assertTrue(Renew.canTry());
    assertFalse(renew(1_000));
    assertEquals("Microsoft asked for a person to sign in", Renew.lastError);

    long start = System.currentTimeMillis();
    assertFalse(renew(10_000));
    assertTrue(System.currentTimeMillis() - start < 5_000);
  }
}
