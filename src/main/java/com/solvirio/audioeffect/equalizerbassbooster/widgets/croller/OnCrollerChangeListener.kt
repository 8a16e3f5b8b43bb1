/*
 * Callbacks a Croller fires: each progress change, and the start and end of every touch gesture.
 */
package com.solvirio.audioeffect.equalizerbassbooster.widgets.croller

interface OnCrollerChangeListener {
    fun onProgressChanged(croller: Croller?, progress: Int)
    fun onStartTrackingTouch(croller: Croller?)
    fun onStopTrackingTouch(croller: Croller?)
}
