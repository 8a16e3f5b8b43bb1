/*
 * Draws live audio as 32 bars. setPlayer attaches a waveform-only Visualizer to a session; each
 * capture stores the bytes and requests a redraw, and onDraw samples that array evenly. Nothing is
 * drawn before the first capture.
 */
package com.solvirio.audioeffect.equalizerbassbooster.widgets.visualizer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.media.audiofx.Visualizer
import android.util.AttributeSet
import android.view.View

/**
 * Draws the waveform captured from an audio session as vertical bars.
 */
class BarVisualizer(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var visualizer: Visualizer? = null
    /**
     * Latest capture; null until the first, which makes onDraw return early.
     */
    private var bytes: ByteArray? = null

    fun setColor(color: Int) {
        paint.color = color
        invalidate()
    }

    /**
     * Attaches a Visualizer to the audio session, releasing the one attached before.
     */
    fun setPlayer(audioSessionId: Int) {
        visualizer?.release()
        visualizer = Visualizer(audioSessionId).apply {
            // Set before enabled because a Visualizer accepts a capture size only while disabled.
            captureSize = CAPTURE_SIZE
            setDataCaptureListener(object : Visualizer.OnDataCaptureListener {
                override fun onWaveFormDataCapture(visualizer: Visualizer?, waveform: ByteArray?, samplingRate: Int) {
                    bytes = waveform
                    invalidate()
                }

                override fun onFftDataCapture(visualizer: Visualizer?, fft: ByteArray?, samplingRate: Int) {}
            }, Visualizer.getMaxCaptureRate() / 2, true, false)
            enabled = true
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val data = bytes ?: return
        val barWidth = width.toFloat() / BARS
        for (bar in 0 until BARS) {
            // A waveform byte is unsigned 8-bit audio, silence at 128.
            val sample = data[bar * data.size / BARS].toInt() and 0xFF
            // Byte 0 gives a full-height bar, 128 gives none.
            val barHeight = Math.abs(sample - 128) / 128f * height
            // A 1 px inset on each side leaves 2 px between neighbours.
            canvas.drawRect(bar * barWidth + 1, height - barHeight, (bar + 1) * barWidth - 1, height.toFloat(), paint)
        }
    }

    companion object {
        private const val BARS = 32
        /** The smallest capture size, which every device supports. */
        private const val CAPTURE_SIZE = 128
    }
}
