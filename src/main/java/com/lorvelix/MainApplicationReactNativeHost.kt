/*
 * Configures the React Native host that the navigation library uses. It turns on the new
 * architecture and Hermes, turns off developer support, names "index" as the JS main module, and
 * builds the package list. That list is the autolinked packages followed by ten packages added by
 * hand.
 */
package com.lorvelix

import com.lorvelix.utils.checkVpnStatus.CheckVpnStatusPackage
import com.lorvelix.utils.deviceCheck.SettingsHelper
import com.lorvelix.utils.deviceInfo.DeviceInfoPackage
import com.lorvelix.utils.encryptionModule.LoggerHelper
import com.lorvelix.utils.exitAppModule.ExitAppPackage
import com.lorvelix.utils.flagSecure.FlagSecurePackage
import com.lorvelix.utils.migrationModule.MigrationPackage
import com.lorvelix.utils.smsConsent.SmsConsentPackage
import com.lorvelix.utils.smsRetriever.SmsRetrieverPackage
import com.dieam.reactnativepushnotification.ReactNativePushNotificationPackage
import com.facebook.react.PackageList
import com.facebook.react.ReactPackage
import com.reactnativenavigation.react.NavigationReactNativeHost

class MainApplicationReactNativeHost(application: MainApplication) : NavigationReactNativeHost(application) {

  override val isNewArchEnabled: Boolean
    get() = true
  /**
   * With developer support off, React Native loads the bundled JS from the app's assets rather
   * than from a development server.
   */
  override fun getUseDeveloperSupport(): Boolean = false
  override val isHermesEnabled: Boolean?
    get() = true

  override fun getPackages(): MutableList<ReactPackage> {
      // Packages that cannot be autolinked are added manually here
      // toMutableList returns a new list, so the appends below never change the list PackageList
      // built; autolinked packages come first, then these in this order.
      val packages: MutableList<ReactPackage> = PackageList(application).packages.toMutableList()
      packages.add(MigrationPackage())
      packages.add(DeviceInfoPackage())
      // LoggerHelper and SettingsHelper go into a ReactPackage list, so each must implement
      // ReactPackage.
      packages.add(LoggerHelper())
      packages.add(ExitAppPackage())
      packages.add(FlagSecurePackage())
      packages.add(SettingsHelper())
      packages.add(CheckVpnStatusPackage())
      packages.add(SmsConsentPackage())
      packages.add(SmsRetrieverPackage())
      // The push notification package is appended after the project's own modules, making it the
      // last package in the list.
      packages.add(ReactNativePushNotificationPackage())
      return packages
  }

  override fun getJSMainModuleName(): String = "index"
}
