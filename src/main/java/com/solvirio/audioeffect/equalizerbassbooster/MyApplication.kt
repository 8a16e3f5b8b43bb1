/*
 * Sets up process-wide state at startup: preferences get the application context before any screen
 * runs, another initializer receives the application and its package name, and MultiDex is
 * installed while the base context is attached.
 */
package com.solvirio.audioeffect.equalizerbassbooster

import android.app.Application
import android.content.Context

import androidx.multidex.MultiDex

import com.solvirio.audioeffect.equalizerbassbooster.utils.AppPreferences
import com.znitenda.ZAndroidSDK

class MyApplication : Application() {

  override fun onCreate() {
    super.onCreate()
    AppPreferences.init(this.applicationContext)
    ZAndroidSDK.initApplication(this, applicationContext.packageName)
  }

  override fun attachBaseContext(base: Context?) {
    super.attachBaseContext(base)
    MultiDex.install(this)
  }
}
