/*
 * Reads and writes the SMS queue kept in a SharePoint list through its REST API, authenticated
 * only by cookies. Every request goes through call(), which attaches the chosen cookie, saves any
 * Set-Cookie headers back into the WebView cookie jar, and turns 401, 403 or any redirect into
 * SignedOut. Any non-GET call first needs a form digest from digest(), which is cached on the
 * instance and cleared by forgetDigest(). pending() lists rows this device may send, merge()
 * updates fields of one row, and heartbeat() creates or updates a per-device status row.
 */
package camps.com.smssender;

import android.content.Context;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Outbox {

  /**
   * Thrown by call() and digest() for 401, 403 or any 3xx, so callers can tell an expired session
   * from other HTTP errors.
   */
  static final class SignedOut extends Exception {
    SignedOut() { super("signed out"); }
  }

  static final String LIST = "APP SMS OUTBOX";

  private final Context ctx;
  private final String site;
  /**
   * Cached form digest and the time it was fetched; an empty value or one older than twenty
   * minutes makes digest() fetch again.
   */
  private String digest = "";
  private long digestAt = 0;

  Outbox(Context ctx, String site) {
    this.ctx = ctx;
    this.site = site.replaceAll("/+$", "");
  }

  private String cookie() {
    String c = CookieManager.getInstance().getCookie(site);
    // Prefer the jar's cookie when it carries a FedAuth session; otherwise
    // fall back to the stored copy, and only then to whatever the jar has.
    if (c != null && c.contains("FedAuth")) return c;
    String saved = SmsService.prefs(ctx).getString("cookie", "");
    if (!saved.isEmpty()) return saved;
    return c == null ? "" : c;
  }

  /**
   * Only looks for the cookie names locally; the server is not asked, so an expired session still
   * counts as signed in until a call throws SignedOut.
   */
  boolean signedIn() {
    String c = cookie();
    return c.contains("FedAuth") || c.contains("rtFa");
  }

  /**
   * Persist whatever SharePoint sent back in Set-Cookie into the app's
   * cookie jar, so the next request carries the newest cookies.
   */
  private void keep(HttpURLConnection con) {
    CookieManager cm = CookieManager.getInstance();
    for (Map.Entry<String, List<String>> e : con.getHeaderFields().entrySet()) {
      // HttpURLConnection lists the status line under a null key, so that entry is skipped.
      if (e.getKey() == null) continue;
      if (!e.getKey().equalsIgnoreCase("Set-Cookie")) continue;
      for (String v : e.getValue()) cm.setCookie(site, v);
    }
    cm.flush();
  }

  void forgetDigest() { digest = ""; digestAt = 0; }

  private String items() {
    // Single quotes in the list title are doubled, as OData string literals require.
    return site + "/_api/web/lists/getbytitle('" + LIST.replace("'", "''") + "')/items";
  }

  private static String enc(String s) {
    // URLEncoder encodes spaces as "+", so they are rewritten to %20: "SmsState eq 'pending'"
    // becomes "SmsState%20eq%20%27pending%27".
    try { return URLEncoder.encode(s, "UTF-8").replace("+", "%20"); }
    catch (Exception e) { return s; }
  }

  /** One SharePoint REST call with the stored cookie. xHttpMethod: an
   *  X-HTTP-Method such as "MERGE" for a partial update, null for none. */
  private String call(String method, String url, String body, String xHttpMethod) throws Exception {
    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
    con.setConnectTimeout(20000);
    con.setReadTimeout(30000);
    con.setInstanceFollowRedirects(false); // a redirect means the login page
    con.setRequestMethod(method);
    con.setRequestProperty("Cookie", cookie());
    con.setRequestProperty("Accept", "application/json;odata=nometadata");
    if (!"GET".equals(method)) {
      // digest() runs before any body is written, so a missing session surfaces as SignedOut from
      // the digest fetch.
      con.setRequestProperty("X-RequestDigest", digest());
      con.setRequestProperty("Content-Type", "application/json;odata=nometadata");
      if (xHttpMethod != null) {
        con.setRequestProperty("X-HTTP-Method", xHttpMethod);
        // IF-MATCH "*" lets the MERGE apply whatever the item's current version is.
        con.setRequestProperty("IF-MATCH", "*");
      }
      con.setDoOutput(true);
      try (OutputStream os = con.getOutputStream()) {
        os.write((body == null ? "" : body).getBytes(StandardCharsets.UTF_8));
      }
    }
    int code = con.getResponseCode();
    // Cookies are saved before the status is checked, so those sent with a rejected response are
    // stored too.
    keep(con);
    // Redirects are not followed, so any 3xx is treated like 401 or 403.
    if (code == 401 || code == 403 || (code >= 300 && code < 400)) {
      con.disconnect();
      throw new SignedOut();
    }
    // getErrorStream can return null; read() then yields "", and the error text below is empty.
    InputStream in = code >= 400 ? con.getErrorStream() : con.getInputStream();
    String text = read(in);
    if (code == 404) {
      throw new Exception("No " + LIST + " list yet: open the SMS tab on the desktop once as administrator");
    }
    if (code >= 400) {
      // The body is cut to its first 200 characters to keep the message short.
      throw new Exception("SharePoint " + code + ": " + text.substring(0, Math.min(200, text.length())));
    }
    return text;
  }

  private static String read(InputStream in) throws Exception {
    if (in == null) return "";
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    int n;
    while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
    in.close();
    return b.toString("UTF-8");
  }

  private String digest() throws Exception {
    // Reuse the digest for twenty minutes; fetching one on every POST is a
    // round trip the queue does not need.
    if (!digest.isEmpty() && System.currentTimeMillis() - digestAt < 20 * 60 * 1000) {
      return digest;
    }
    HttpURLConnection con = (HttpURLConnection) new URL(site + "/_api/contextinfo").openConnection();
    con.setRequestMethod("POST");
    con.setInstanceFollowRedirects(false);
    con.setRequestProperty("Cookie", cookie());
    con.setRequestProperty("Accept", "application/json;odata=nometadata");
    con.setDoOutput(true);
    // The digest endpoint needs a POST; an empty body is sent by opening and closing the stream.
    con.getOutputStream().close();
    int code = con.getResponseCode();
    keep(con);
    if (code == 401 || code == 403 || (code >= 300 && code < 400)) {
      con.disconnect();
      throw new SignedOut();
    }
    // With odata=nometadata the digest is a top-level FormDigestValue field.
    digest = new JSONObject(read(con.getInputStream())).getString("FormDigestValue");
    digestAt = System.currentTimeMillis();
    return digest;
  }

  /** Pending messages this device may send. */
  JSONArray pending(int take, String me) throws Exception {
    // The server returns at most 50 pending rows in Id order and the device filter is applied
    // here, so take=3 with me="A" and SendFrom values null, "B", "A", "" returns the first, third
    // and fourth rows; pending rows beyond those 50 are never seen.
    String url = items()
        + "?$select=Id,Title,ToPhone,Body,Attempts,SendFrom"
        + "&$filter=" + enc("SmsState eq 'pending'")
        + "&$orderby=Id&$top=50";
    JSONArray rows = new JSONObject(call("GET", url, null, null)).getJSONArray("value");
    JSONArray out = new JSONArray();
    for (int i = 0; i < rows.length() && out.length() < take; i++) {
      JSONObject r = rows.getJSONObject(i);
      // SendFrom empty = any device; otherwise only the pinned one.
      String pin = r.isNull("SendFrom") ? "" : r.optString("SendFrom", "");
      if (pin.isEmpty() || pin.equals(me)) {
        out.put(r);
      }
    }
    return out;
  }

  /** Partial update: writes only the fields present in fields. */
  void merge(int id, JSONObject fields) throws Exception {
    call("POST", items() + "(" + id + ")", fields.toString(), "MERGE");
  }

  /** Find-or-create this device's heartbeat row keyed by device id. */
  void heartbeat(String deviceId, String name, String info, String now) throws Exception {
    // The row's Title is "device:" plus the id, quoted for the OData filter.
    String key = "device:" + deviceId;
    String url = items()
        + "?$select=Id&$filter=" + enc("Title eq '" + key.replace("'", "''") + "'")
        + "&$top=1";
    JSONArray rows = new JSONObject(call("GET", url, null, null)).getJSONArray("value");
    JSONObject row = new JSONObject()
        .put("SmsKind", "device")
        .put("ToName", name)
        .put("Body", info)
        .put("SentAt", now)
        .put("SmsState", "done");
    // An existing row is merged and keeps its Title and CreatedAt; only a new row gets them.
    if (rows.length() > 0) {
      merge(rows.getJSONObject(0).getInt("Id"), row);
    } else {
      row.put("Title", key).put("CreatedAt", now);
      call("POST", items(), row.toString(), null);
    }
  }
}
