/*
 * Screen-saver that runs the Nexus renderer in a full-screen GLSurfaceView. When the window
 * attaches, start() builds the renderer and its touch listener, registers for preference changes
 * and sets the surface to redraw continuously. It then creates the battery receiver and pushes the
 * current preferences to it once. Every touch bypasses normal dispatch and goes to the renderer's
 * listener. On detach, the renderer is released and both the preference listener and the battery
 * receiver are unregistered.
 */
package com.stealthcopter.nexusrevamped

import android.annotation.TargetApi
import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.graphics.PixelFormat
import android.opengl.GLSurfaceView
import android.os.Build
import android.service.dreams.DreamService
import android.view.MotionEvent
import com.stealthcopter.nexusrevamped.wallpaper.NexusBatteryReceiver
import com.stealthcopter.nexusrevamped.wallpaper.RendererTouchListener
import com.stealthcopter.nexusrevamped.wallpaper.render.NexusRenderer
import com.stealthcopter.nexusrevampedpro.R

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
class MyDreamService : DreamService(), OnSharedPreferenceChangeListener {

    private lateinit var mGLSurfaceView: GLSurfaceView

    private lateinit var renderer: NexusRenderer
    private lateinit var renderTouchListener: RendererTouchListener
    private lateinit var nexusBatteryReceiver: NexusBatteryReceiver

    override fun onDreamingStarted() {
        super.onDreamingStarted()
    }

    override fun onDreamingStopped() {
        super.onDreamingStopped()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Interactive, so touches reach dispatchTouchEvent instead of ending the dream.
        isInteractive = true

        isFullscreen = true

        // The layout must contain R.id.glview, because start() looks it up.
        setContentView(R.layout.dream)

        start()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        renderer.release()

        getSharedPreferences(Const.SHARED_PREFS_NAME, MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this)
        nexusBatteryReceiver.unregisterBatteryReceiver()
    }

    private fun start() {
        // Create a Renderer to draw on our GLSurfaceView

        renderer = NexusRenderer(this)
        renderTouchListener = RendererTouchListener(renderer)

        val prefs = getSharedPreferences(Const.SHARED_PREFS_NAME, MODE_PRIVATE)
        prefs.registerOnSharedPreferenceChangeListener(this)

        mGLSurfaceView = findViewById(R.id.glview)
        // The surface is opaque and placed on top of the window's other content.
        mGLSurfaceView.holder.setFormat(PixelFormat.OPAQUE)
        mGLSurfaceView.setRenderer(renderer)
        mGLSurfaceView.setZOrderOnTop(true)

        // trigger onDrawFrame method of mRenderer which will draw the OpenGlView
        mGLSurfaceView.renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
        mGLSurfaceView.requestRender()

        // Must exist before the preferences are applied just below, because
        // onSharedPreferenceChanged forwards straight to this receiver.
        nexusBatteryReceiver =
            NexusBatteryReceiver(this, renderer, null, mGLSurfaceView)

        // Apply the current preferences
        onSharedPreferenceChanged(prefs, null)
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // No view is passed. The touch listener's return value tells the system whether the event
        // was consumed.
        return renderTouchListener.onTouch(null, event)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        // Ignores which key changed and hands over the whole preference set, which is why start()
        // can call this with a null key.
        nexusBatteryReceiver.onSharedPreferenceChanged(sharedPreferences)
    }
}
