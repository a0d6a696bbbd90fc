/*
 * Application whose packages list Bridge reads, by casting the app, to build the emergency widget
 * and SMS sender modules.
 */
package camps.com

import android.app.Application

import com.facebook.react.ReactPackage

import camps.com.smssender.SmsSenderPackage
import camps.com.widget.EmergencyWidgetPackage

/**
 * The app. It holds the native packages whose modules the JS side calls:
 * the emergency widget and the SMS sender.
 */
class MainApplication : Application() {
  val packages: List<ReactPackage> = listOf(EmergencyWidgetPackage(), SmsSenderPackage())
}
