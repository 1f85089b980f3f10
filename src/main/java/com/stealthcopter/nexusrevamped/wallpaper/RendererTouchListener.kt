/*
 * Works only on the pointer that caused each event, found through actionIndex. Presses store that
 * pointer's down position by id. Releases and cancels report to the renderer. Moves and other
 * actions are consumed without a report, so the renderer gets one call per pointer release or
 * cancel.
 */
package com.stealthcopter.nexusrevamped.wallpaper

import android.view.MotionEvent
import android.view.View
import com.stealthcopter.nexusrevamped.wallpaper.render.NexusRenderer
import kotlin.math.abs

/**
 * Hands touches to the renderer: each pointer's down position is kept by pointer id, and on release
 * the renderer gets the position and how far the pointer moved since it went down.
 */
class RendererTouchListener(private val renderer: NexusRenderer) : View.OnTouchListener {

    // Indexed by pointer id, so an id of 10 or more throws ArrayIndexOutOfBoundsException.
    private val touchX = FloatArray(MAX_TOUCHES)
    private val touchY = FloatArray(MAX_TOUCHES)

    override fun onTouch(view: View?, event: MotionEvent): Boolean {
        val pointerIndex = event.actionIndex
        val pointerId = event.getPointerId(pointerIndex)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                touchX[pointerId] = event.getX(pointerIndex)
                touchY[pointerId] = event.getY(pointerIndex)
                return true
            }
            // Releases fall through to the shared report below.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {}
            MotionEvent.ACTION_CANCEL -> {
                // -1000 marks the down position as unset, so the release reads as a long drag.
                touchX[pointerId] = -1000f
                touchY[pointerId] = -1000f
            }
            else -> return true
        }
        val x = event.getX(pointerIndex)
        val y = event.getY(pointerIndex)
        // Example: a down at (100, 200) and an up at (130, 190) report dx 30 and dy 10.
        renderer.touched(x, y, pointerId, abs(touchX[pointerId] - x), abs(touchY[pointerId] - y))
        // Always true, so the view keeps receiving the rest of each gesture.
        return true
    }

    companion object {
        private const val MAX_TOUCHES = 10
    }
}
