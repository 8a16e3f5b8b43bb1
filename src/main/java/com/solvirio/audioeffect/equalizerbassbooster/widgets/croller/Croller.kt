/*
 * A rotary knob view. onDraw paints the full sweep as a track in colorGray and the share
 * progress/max of it in colorBlueStart. onTouchEvent turns each finger position into progress
 * through progressAt. Every write, from code or from a touch, goes through the progress setter,
 * which clamps, redraws and calls the listener, so both paths report alike.
 */
package com.solvirio.audioeffect.equalizerbassbooster.widgets.croller

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import com.solvirio.audioeffect.equalizerbassbooster.R

/**
 * Rotary knob. Its arc starts at START_ANGLE and turns clockwise through SWEEP_ANGLE degrees from
 * progress 0 to max.
 */
class Croller(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    /**
     * Null until setOnCrollerChangeListener is called, so the values set in init are never
     * reported.
     */
    private var listener: OnCrollerChangeListener? = null
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val arc = RectF()

    /**
     * Changing max leaves progress as it is; only the next progress write clamps to the new max.
     */
    var max = 100
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Clamped to 0..max; every change is reported to the listener, whether it came from code or
     * from a touch.
     */
    var progress = 0
        set(value) {
            field = value.coerceIn(0, max)
            invalidate()
            listener?.onProgressChanged(this, field)
        }

    init {
        // max is read before progress so an XML progress is clamped against the XML max, not the
        // default 100.
        val array = context.obtainStyledAttributes(attrs, R.styleable.Croller)
        max = array.getInt(R.styleable.Croller_android_max, max)
        progress = array.getInt(R.styleable.Croller_android_progress, progress)
        array.recycle()
        for (paint in arrayOf(trackPaint, progressPaint)) {
            paint.style = Paint.Style.STROKE
            paint.strokeCap = Paint.Cap.ROUND
        }
        trackPaint.color = context.resources.getColor(R.color.colorGray)
        progressPaint.color = context.resources.getColor(R.color.colorBlueStart)
    }

    fun setOnCrollerChangeListener(listener: OnCrollerChangeListener?) {
        this.listener = listener
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // A tenth of the smaller side, e.g. 20 px for a 300 by 200 view. Insetting the arc by a
        // whole stroke keeps the line and its round caps inside the bounds.
        val stroke = Math.min(width, height) / 10f
        trackPaint.strokeWidth = stroke
        progressPaint.strokeWidth = stroke
        arc.set(stroke, stroke, width - stroke, height - stroke)
        canvas.drawArc(arc, START_ANGLE, SWEEP_ANGLE, false, trackPaint)
        // Avoids dividing by zero; with max 0 only the track shows.
        if (max > 0) {
            canvas.drawArc(arc, START_ANGLE, SWEEP_ANGLE * progress / max, false, progressPaint)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                parent?.requestDisallowInterceptTouchEvent(true)
                listener?.onStartTrackingTouch(this)
                progress = progressAt(event.x, event.y)
            }
            MotionEvent.ACTION_MOVE -> progress = progressAt(event.x, event.y)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> listener?.onStopTrackingTouch(this)
        }
        // Consuming every event, DOWN included, is what makes the view receive the rest of the
        // gesture.
        return true
    }

    /**
     * The progress under the finger: its angle round the centre, measured clockwise from
     * START_ANGLE. Outside the sweep it snaps to the nearer end.
     */
    private fun progressAt(x: Float, y: Float): Int {
        // Screen y grows downward, so the angle in -180..180 grows clockwise, as Canvas arcs do;
        // straight above the centre gives -90.
        val angle = Math.toDegrees(Math.atan2((y - height / 2f).toDouble(), (x - width / 2f).toDouble()))
        // The +720 keeps the operand positive, as Kotlin's % keeps the dividend's sign; -90 gives
        // 495 % 360 = 135, half the sweep.
        val fromStart = (angle - START_ANGLE + 720) % 360
        val swept = when {
            fromStart <= SWEEP_ANGLE -> fromStart
            // Angles 270..360 from the start are the gap under the knob: before 315 they snap to
            // max, from 315 on to 0, so bottom centre reads 0.
            fromStart < (360 + SWEEP_ANGLE) / 2 -> SWEEP_ANGLE.toDouble()
            else -> 0.0
        }
        // e.g. 225 degrees with max 15 gives round(12.5) = 13.
        return Math.round(swept / SWEEP_ANGLE * max).toInt()
    }

    companion object {
        private const val START_ANGLE = 135f
        private const val SWEEP_ANGLE = 270f
    }
}
