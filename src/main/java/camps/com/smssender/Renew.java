package camps.com.smssender;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * All state is static, so there is one renewal at a time per process, serialised by LOCK.
 */
final class Renew {
  private Renew() {}

  static volatile long renewedAt = 0;
  private static volatile long failedAt = 0;
  static volatile String lastError = "";
  // After a failed renewal, wait this long before trying again.
  private static final long COOL_MS = 3 * 60 * 1000;
  /**
   * A page off the site with no new navigation for 8 s counts as a sign-in that needs a person.
   */
  private static final long STILL_MS = 8000;

  /** True when there IS a Microsoft sign-in to renew from. */
  static boolean canTry() {
    String loginCookies = CookieManager.getInstance().getCookie("https://login.microsoftonline.com");
    return loginCookies != null && loginCookies.contains("ESTSAUTH");
  }

  /**
   * Renew the SharePoint session through a hidden WebView and report
   * whether it worked. Never runs on the main thread.
   */
  static boolean blocking(Context ctx, String site, long timeoutMs) {
    // The WebView runs on the main thread and this method blocks waiting for it, so calling it
    // from the main thread would hang.
    if (Looper.myLooper() == Looper.getMainLooper()) return false;
    synchronized (LOCK) {
      // A renewal within the last 30 s counts as success, so callers that were queued on LOCK
      // reuse it.
      if (System.currentTimeMillis() - renewedAt < 30_000) return true;
      // Within COOL_MS after a failure, it returns false without opening a WebView.
      if (System.currentTimeMillis() - failedAt < COOL_MS) return false;
      if (!canTry()) {
        fail("no Microsoft sign-in to renew from");
        return false;
      }
      final boolean[] ok = {false};
      final CountDownLatch done = new CountDownLatch(1);
      final Handler main = new Handler(Looper.getMainLooper());
      // Held so we can take the renewer apart before it leaves.
      final WebView[] held = new WebView[1];
      main.post(() -> {
        try {
          held[0] = open(ctx.getApplicationContext(), site, main, r -> {
            ok[0] = r;
            done.countDown();
          });
        } catch (Throwable t) {
          lastError = String.valueOf(t.getMessage());
          done.countDown();
        }
      });
      // On timeout ok[0] is still false, so the attempt is reported as a failure.
      try { done.await(timeoutMs, TimeUnit.MILLISECONDS); }
      catch (InterruptedException e) { Thread.currentThread().interrupt(); }
      // A WebView keeps loading after its caller stops waiting, so take it
      // apart on the main thread.
      main.post(() -> {
        try {
          if (held[0] != null) {
            held[0].stopLoading();
            held[0].destroy();
          }
        } catch (Throwable ignored) {}
      });
      // Cookies are flushed so the renewed session is on disk before the caller reads it.
      CookieManager.getInstance().flush();
      if (ok[0]) {
        renewedAt = System.currentTimeMillis();
        failedAt = 0;
        lastError = "";
        return true;
      }
      fail(lastError.isEmpty() ? "Microsoft asked for a person to sign in" : lastError);
      return false;
    }
  }

  private static void fail(String why) {
    failedAt = System.currentTimeMillis();
    lastError = why;
  }
  private static final Object LOCK = new Object();

  interface Done { void with(boolean ok); }

  private static WebView open(Context ctx, String site, Handler main, Done done) {
    String host = Uri.parse(site).getHost();
    // The finished flag makes end() report only once, whichever of success or the timer comes
    // first.
    final boolean[] finished = {false};
    final Runnable[] still = {null};

    WebView wv = new WebView(ctx);
    WebSettings s = wv.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    CookieManager.getInstance().setAcceptCookie(true);
    CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true);

    wv.setWebViewClient(new WebViewClient() {
      private void end(boolean ok) {
        if (finished[0]) return;
        finished[0] = true;
        if (still[0] != null) main.removeCallbacks(still[0]);
        done.with(ok);
      }

      @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // A redirect started: do not let the stillness timer kill a sign-in
        // that is still moving.
        if (still[0] != null) main.removeCallbacks(still[0]);
      }

      @Override public void onPageFinished(WebView view, String url) {
        Uri u = Uri.parse(url);
        String h = (u.getHost() == null) ? "" : u.getHost();
        String p = (u.getPath() == null) ? "" : u.getPath().toLowerCase(Locale.ROOT);
        String fed = CookieManager.getInstance().getCookie(site);
        // These paths are login pages on the site's own host, not a working session.
        boolean forms = p.startsWith("/_forms") || p.contains("authenticate") || p.contains("/_login");

        // Back on the site, off the login form, with a session counts.
        if (h.equalsIgnoreCase(host) && !forms && fed != null && fed.contains("FedAuth")) {
          end(true);
          return;
        }

        // Away from the site: if nothing moves on within STILL_MS, the
        // sign-in needs a person.
        if (!h.equalsIgnoreCase(host)) {
          if (still[0] != null) main.removeCallbacks(still[0]);
          still[0] = () -> {
            lastError = "Microsoft asked for a person to sign in";
            end(false);
          };
          main.postDelayed(still[0], STILL_MS);
        }
      }
    });
    wv.loadUrl(site);
    return wv;
  }
}
