/*
 * Registers the widget's bridge module with React Native so JS can read and write the home-screen
 * widget's state; it adds no native views.
 */
package camps.com.widget

import android.view.View

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager

import java.util.ArrayList

class EmergencyWidgetPackage : ReactPackage {
  override fun createNativeModules(
    context: ReactApplicationContext
  ): List<NativeModule> = mutableListOf(EmergencyWidgetModule(context))

  /**
   * An empty list means this package adds no native UI components.
   */
  override fun createViewManagers(
    context: ReactApplicationContext
  ): List<ViewManager<View, ReactShadowNode<*>>> = ArrayList()
}
