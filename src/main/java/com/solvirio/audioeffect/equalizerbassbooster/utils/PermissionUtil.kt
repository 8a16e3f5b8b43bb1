/*
 * Treats a set of runtime permissions as one: the loop stops at the first that ContextCompat
 * reports as not granted. An empty array skips the loop and yields PERMISSION_GRANTED.
 */
package com.solvirio.audioeffect.equalizerbassbooster.utils

import android.content.Context
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat

object PermissionUtil {

    /**
     * PERMISSION_GRANTED only when every permission in the array is granted.
     */
    fun checkPermission(context: Context, permissions: Array<String>): Int {
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return PackageManager.PERMISSION_DENIED
            }
        }
        return PackageManager.PERMISSION_GRANTED
    }
}
