/*
 * Groups fixed request codes, a notification id and intent action strings into nested objects so
 * that callers refer to them by name; each action string equals its constant's name.
 */
package com.solvirio.audioeffect.equalizerbassbooster.utils

object Constants {

    object Code {
        const val CODE_REQUEST_PERMISSION = 111
        const val CODE_REQUEST_PERMISSION_READ = 333
        const val CODE_NOTIFICATION_ID = 222
    }
    object IntentAction{
        const val ACTION_START_SERVICE = "ACTION_START_SERVICE"
        const val ACTION_REMOTE_VIEW_PAUSE_PLAY = "ACTION_REMOTE_VIEW_PAUSE_PLAY"
        const val ACTION_REMOTE_VIEW_PREV = "ACTION_REMOTE_VIEW_PREV"
        const val ACTION_REMOTE_VIEW_NEXT = "ACTION_REMOTE_VIEW_NEXT"
    }


}
