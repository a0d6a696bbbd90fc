/*
 * Plays the JS side of the bridge. modules() collects the modules of MainApplication's packages by
 * name. call() hands one module method a fresh Result, waits for it to settle, then returns the
 * value or throws. Result works across threads, since a method may settle its promise later from
 * another thread.
 */
package camps.com;

import android.app.Application;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** Plays React Native's part: builds the app's modules and settles their promises. */
public final class Bridge {
  private Bridge() {}

  /** The modules of MainApplication's packages, by the name JS knows them by. */
  public static Map<String, NativeModule> modules(Application app) {
    ReactApplicationContext context = new ReactApplicationContext(app);
    Map<String, NativeModule> out = new HashMap<>();
    for (ReactPackage p : ((MainApplication) app).getPackages()) {
      // Modules are keyed by getName, so a later module with the same name replaces an earlier
      // one.
      for (NativeModule m : p.createNativeModules(context)) out.put(m.getName(), m);
    }
    return out;
  }

  /** The promise a module method settles; a map result reads as a plain map. */
  public static final class Result implements Promise {
    /**
     * Counted down once, so the first resolve or reject releases a waiter; the fields stay
     * readable afterwards.
     */
    private final CountDownLatch settled = new CountDownLatch(1);
    public volatile Object value;
    public volatile String code;
    public volatile String message;

    @Override public void resolve(Object v) {
      value = v instanceof ReadableMap ? ((ReadableMap) v).toHashMap() : v;
      settled.countDown();
    }
    @Override public void reject(String c, String m) { code = c; message = m; settled.countDown(); }
    /**
     * A throwable with no message gives the text "null", since String.valueOf turns null into that
     * string.
     */
    @Override public void reject(String c, Throwable t) { reject(c, String.valueOf(t.getMessage())); }

    public boolean settled(long ms) throws InterruptedException {
      return settled.await(ms, TimeUnit.MILLISECONDS);
    }
  }

  /** Calls one method and gives what it resolved; a rejection fails the caller. */
  public static Object call(Consumer<Promise> method) {
    Result r = new Result();
    method.accept(r);
    try {
      if (!r.settled(10_000)) throw new AssertionError("promise never settled");
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
    // A set code marks a rejection, and it is checked before the value is returned.
    if (r.code != null) throw new AssertionError(r.code + ": " + r.message);
    return r.value;
  }
}
