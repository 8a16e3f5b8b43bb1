/*
 * Loads typefaces from the fonts/ asset folder once each and caches them by font name for later
 * calls.
 */
package com.solvirio.audioeffect.equalizerbassbooster.utils.cache

import android.content.Context
import android.graphics.Typeface

object FontCache  {

    private val fontCache = HashMap<String, Typeface>()

    fun getTypeface(fontName: String, context: Context): Typeface? {
        var tf: Typeface? = fontCache.get(fontName)
        if (tf == null) {
            try {
                tf = Typeface.createFromAsset(context.assets, "fonts/$fontName")
            }
            catch (e: Exception) {
                // Failures return null and are not cached, so later calls retry.
                return null
            }

            fontCache.put(fontName, tf)
        }
        return tf
    }

}
