/*
 * Registers the SMS sender with React Native. Each createNativeModules call builds a new
 * SmsSenderModule on the given context, and the package adds no views, so its view manager list is
 * always empty.
 */
package camps.com.smssender;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

public class SmsSenderPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext context) {
    List<NativeModule> modules = new ArrayList<>();
    modules.add(new SmsSenderModule(context));
    return modules;
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext context) {
    return new ArrayList<>();
  }
}
