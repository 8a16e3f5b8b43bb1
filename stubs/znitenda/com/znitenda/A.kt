// Stand-in for the ad SDK com.znitenda, which no registry serves: its interstitial call, showing no
// ad.
package com.znitenda

import android.app.Activity

object A {

    fun f(activity: Activity?) {
    }
}
