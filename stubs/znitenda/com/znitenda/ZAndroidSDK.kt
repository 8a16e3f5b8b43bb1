// Stand-in for the ad SDK com.znitenda, which no registry serves: the members the app calls, showing
// no ad.
package com.znitenda

import android.app.Activity
import android.app.Application

object ZAndroidSDK {

    fun initApplication(application: Application, packageName: String) {
    }

    fun onPermissionGranted(activity: Activity?) {
    }

    fun init(activity: Activity?) {
    }
}
