/*
 * Hosts the wallpaper's renderer in a GLSurfaceView so the effect can be seen and touched inside
 * the app. onCreate builds the renderer once and wires up the view, the buttons and the Back
 * callback. onResume loads the shared preferences into the renderer and then restarts the view's
 * GL thread, and onPause stops it. setFullscreen is the one place that switches the buttons, the
 * action bar, the system bars and the Back callback, so they always change together.
 */
package com.stealthcopter.nexusrevamped

import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.stealthcopter.nexusrevamped.databinding.ActivityMainBinding
import com.stealthcopter.nexusrevamped.wallpaper.RendererTouchListener
import com.stealthcopter.nexusrevamped.wallpaper.render.NexusRenderer
import com.stealthcopter.nexusrevampedpro.MyWallpaperService

/**
 * Launcher screen: a live preview of the wallpaper with buttons to set it, open the settings or
 * view the preview full screen. Back leaves full screen before it leaves the activity.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var renderer: NexusRenderer

    // Enabled only while full screen, so Back first brings the buttons back.
    private val exitFullscreen = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() = setFullscreen(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // setPreview(true) is applied before setRenderer, the call that starts the view's GL
        // thread.
        renderer = NexusRenderer(this)
        renderer.setPreview(true)
        // OPAQUE asks for a surface without alpha, and it is set before the renderer is attached.
        binding.glview.holder.setFormat(PixelFormat.OPAQUE)
        binding.glview.setRenderer(renderer)
        // RendererTouchListener keeps each pointer's down position and reports releases to this
        // same renderer.
        binding.glview.setOnTouchListener(RendererTouchListener(renderer))

        binding.btnWallPaper.setOnClickListener {
            // Opens the system live wallpaper picker with MyWallpaperService already chosen, so
            // the user only has to confirm.
            startActivity(Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER).putExtra(
                WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                ComponentName(this, MyWallpaperService::class.java)
            ))
        }
        binding.buttonSettings.setOnClickListener {
            startActivity(Intent(this, NexusSettingsActivity::class.java))
        }
        binding.buttonFullscreen.setOnClickListener { setFullscreen(true) }
        // The callback is tied to this activity's lifecycle, and it starts disabled, so Back
        // closes the activity until full screen is entered.
        onBackPressedDispatcher.addCallback(this, exitFullscreen)
    }

    override fun onResume() {
        super.onResume()
        // Settings may have changed while another screen was open.
        renderer.sharedPreferenceChanged(getSharedPreferences(Const.SHARED_PREFS_NAME, MODE_PRIVATE))
        // The view resumes drawing only after the renderer holds the current settings.
        binding.glview.onResume()
    }

    override fun onPause() {
        super.onPause()
        binding.glview.onPause()
    }

    private fun setFullscreen(fullscreen: Boolean) {
        exitFullscreen.isEnabled = fullscreen
        binding.buttonHolder.visibility = if (fullscreen) View.GONE else View.VISIBLE
        // systemBars() covers the status and navigation bars, so both hide and show together.
        val bars = WindowCompat.getInsetsController(window, window.decorView)
        if (fullscreen) {
            // supportActionBar is null when the theme has no action bar, and ?. skips the call
            // then.
            supportActionBar?.hide()
            bars.hide(WindowInsetsCompat.Type.systemBars())
        } else {
            supportActionBar?.show()
            bars.show(WindowInsetsCompat.Type.systemBars())
        }
    }
}
