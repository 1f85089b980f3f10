/*
 * Keeps its registration in step with the settings. onSharedPreferenceChanged decides whether
 * battery broadcasts are needed and registers again or unregisters. onReceive turns each broadcast
 * into a percentage, picks the render mode and passes the reading to the renderer. The owner calls
 * unregisterBatteryReceiver before it goes away, and registered makes repeated calls do nothing.
 */
package com.stealthcopter.nexusrevamped.wallpaper

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.opengl.GLSurfaceView
import com.stealthcopter.nexusrevamped.wallpaper.render.NexusRenderer
import com.stealthcopter.nexusshared.GLWallpaperService

/**
 * Feeds battery broadcasts to the renderer (battery speed and colour reactions) and applies the
 * power saver: at or below its percentage only dirty frames are drawn. The render mode is set on
 * whichever of the wallpaper engine and the GLSurfaceView it was given.
 */
class NexusBatteryReceiver(
    private val context: Context,
    private val renderer: NexusRenderer,
    private val engine: GLWallpaperService.GLEngine?,
    private val glSurfaceView: GLSurfaceView?
) : BroadcastReceiver() {

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, so
     * every unregister checks this flag first.
     */
    private var registered = false

    private var powerSaver = false
    private var powerPercent = 25
    /**
     * Starts true, matching the continuous mode the views and engines start in, so the first low
     * reading counts as a switch and clears particles.
     */
    private var renderContinuously = true

    fun onSharedPreferenceChanged(prefs: SharedPreferences) {
        powerSaver = prefs.getBoolean("Setting_Power_Saver", false)
        // The percentage is read only while the saver is on, so it keeps its last value otherwise.
        if (powerSaver) powerPercent = Integer.valueOf(prefs.getString("Setting_Power_Saver_Percent", "25")!!)
        if (renderer.sharedPreferenceChanged(prefs) || powerSaver) {
            // ACTION_BATTERY_CHANGED is sticky, so registering again delivers the current battery
            // state at once, on top of the settings just applied.
            unregisterBatteryReceiver()
            context.registerReceiver(this, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            registered = true
        } else {
            unregisterBatteryReceiver()
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        val level = intent.getIntExtra("level", 0)
        val plugged = intent.getIntExtra("plugged", 0)
        // The 100 default makes a broadcast without a scale read level as a percentage.
        val scale = intent.getIntExtra("scale", 100)
        // Floats keep fractions, e.g. 37 out of 50 gives 74.0.
        val percent = level * 100f / scale

        // The test is inclusive. With the saver at 25, level 20 of scale 100 gives 20.0 and
        // switches to dirty mode, and exactly 25.0 does too.
        if (powerSaver && percent <= powerPercent) {
            // Particles are cleared only when switching between modes.
            if (renderContinuously) {
                renderContinuously = false
                renderer.clearParticles = true
            }
            setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY)
        } else {
            if (!renderContinuously) {
                renderContinuously = true
                renderer.clearParticles = true
            }
            setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY)
        }
        // The renderer gets every reading, whatever the mode.
        renderer.batteryEffects(percent, plugged)
    }

    // GLSurfaceView's modes have the same values as the engine's: 0 when dirty, 1 continuously.
    private fun setRenderMode(mode: Int) {
        engine?.setRenderMode(mode)
        glSurfaceView?.renderMode = mode
    }

    fun unregisterBatteryReceiver() {
        if (registered) {
            context.unregisterReceiver(this)
            registered = false
        }
    }
}
