/*
 * Sets the LightItalic.ttf face from FontCache once the superclass has applied the XML attributes,
 * so this face wins over any font given in the layout.
 */
package com.solvirio.audioeffect.equalizerbassbooster.widgets.text

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

import com.solvirio.audioeffect.equalizerbassbooster.utils.cache.FontCache

class TextViewLightItalic(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {

    init {
        typeface = FontCache.getTypeface("LightItalic.ttf", context)
    }
}
