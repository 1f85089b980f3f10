/*
 * Tests the screensaver service with a plain activity as host. attachDream hands the host's window
 * to the dream and brings the host to visible, and the tests then read the renderer and GL view
 * the dream created. Helpers send battery broadcasts, check whether any battery receiver is
 * registered, and dispatch touches to the dream. The first test follows taps into the renderer's
 * pending touch lists. The second drives speed and render mode from the battery level, then
 * follows the receiver as preferences change and the host is destroyed.
 */
package com.stealthcopter.nexusrevamped

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.opengl.GLSurfaceView
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.Window
import androidx.test.core.app.ApplicationProvider
import org.robolectric.RobolectricTestRunner
import com.stealthcopter.nexusrevamped.wallpaper.render.NexusRenderer
import com.stealthcopter.nexusrevampedpro.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class DreamTest {

    private val app: Context = ApplicationProvider.getApplicationContext()
    /**
     * The same preferences file the dream reads, so edits here reach its preference listener.
     */
    private val prefs = app.getSharedPreferences(Const.SHARED_PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Serves both as the template for sent broadcasts and as the filter for the receiver check.
     */
    private val batteryIntent = Intent(Intent.ACTION_BATTERY_CHANGED)

    private lateinit var dream: MyDreamService
    private lateinit var host: ActivityController<Activity>

    /**
     * Attaches the dream the way the system does from API 30: a host activity's window is handed to
     * the dream, which then gets onAttachedToWindow when that window's decor view is attached.
     */
    private fun attachDream() {
        dream = Robolectric.buildService(MyDreamService::class.java).create().get()
        host = Robolectric.buildActivity(Activity::class.java).create()
        // The field and onWindowCreated are reached by name through reflection. The field is given
        // an empty Runnable before the host's window is passed in.
        ReflectionHelpers.setField(dream, "mDispatchAfterOnAttachedToWindow", Runnable {})
        ReflectionHelpers.callInstanceMethod<Any>(
            dream, "onWindowCreated", ClassParameter.from(Window::class.java, host.get().window)
        )
        host.start().resume().visible()
        // Idling runs the callbacks posted while the host became visible, so the dream's views and
        // renderer exist when this returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Read reflectively on every access, so it always reflects the renderer the dream holds at
     * that moment.
     */
    private val renderer: NexusRenderer get() = ReflectionHelpers.getField(dream, "renderer")
    private val glView: GLSurfaceView get() = dream.findViewById(R.id.glview)

    private fun battery(level: Int) {
        // With scale 100 the level reads as a percent. Each call copies the template, and the idle
        // lets the receiver run before the caller asserts.
        app.sendBroadcast(Intent(batteryIntent).putExtra("level", level).putExtra("scale", 100))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun hasBatteryReceiver() = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
        .hasReceiverForIntent(batteryIntent)

    private fun tap(action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        // Down time and event time are equal. The dream handles the event synchronously, so it can
        // be recycled right after.
        val event = MotionEvent.obtain(now, now, action, x, y, 0)
        dream.dispatchTouchEvent(event)
        event.recycle()
    }

    @Test
    fun dreamShowsRendererAndPassesTapsToIt() {
        attachDream()
        assertNotNull(glView)
        assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, glView.renderMode)
        // Without battery reactions or power saver nothing listens to the battery.
        assertFalse(hasBatteryReceiver())

        tap(MotionEvent.ACTION_DOWN, 10f, 20f)
        tap(MotionEvent.ACTION_UP, 30f, 40f)
        // The renderer keeps each accepted touch in doubled world units until the next frame.
        val touchX: List<Int> = ReflectionHelpers.getField(renderer, "touchX")
        val touchY: List<Int> = ReflectionHelpers.getField(renderer, "touchY")
        // The release point (30, 40) doubled gives (60, 80). The press at (10, 20) adds no entry
        // of its own.
        assertEquals(listOf(60), touchX)
        assertEquals(listOf(80), touchY)

        // A release far from where the pointer went down is a drag, which spawns nothing by default.
        tap(MotionEvent.ACTION_DOWN, 10f, 20f)
        // The pointer moved 290 pixels in x between press and release, so touchX keeps only its
        // earlier entry.
        tap(MotionEvent.ACTION_UP, 300f, 20f)
        assertEquals(1, touchX.size)
    }

    @Test
    fun batteryDrivesSpeedAndPowerSaverUntilDetached() {
        // Battery speed uses a minimum of 10 and a maximum of 30, with power saver below 25%.
        // These are written before attaching so the dream reads them when it starts.
        prefs.edit().putBoolean("Reaction_Batt_Speed", true).putInt("Setting_SpeedMin", 10)
            .putInt("Setting_SpeedMax", 30).putBoolean("Setting_Power_Saver", true)
            .putString("Setting_Power_Saver_Percent", "25").commit()
        attachDream()
        assertTrue(hasBatteryReceiver())

        // Speed works out as 10 + (30 − 10) × 20 / 100 = 14. Level 20 is also under the 25%
        // threshold.
        battery(20)
        // Under the threshold, frames are drawn only on request.
        assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, glView.renderMode)
        // Speed is linear in the level between the minimum and maximum speed.
        assertEquals(14, ReflectionHelpers.getField<Int>(renderer, "curSpeed"))

        battery(50)
        assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, glView.renderMode)
        // 10 + 20 × 50 / 100 = 20. At 50% power saver no longer applies, so rendering is
        // continuous again.
        assertEquals(20, ReflectionHelpers.getField<Int>(renderer, "curSpeed"))

        // With neither battery reaction nor power saver the receiver is dropped, and it comes back
        // when one is switched on again.
        prefs.edit().putBoolean("Reaction_Batt_Speed", false).putBoolean("Setting_Power_Saver", false).commit()
        // No idle follows the commit, so the receiver is dropped from inside the preference
        // listener itself.
        assertFalse(hasBatteryReceiver())
        prefs.edit().putBoolean("Setting_Power_Saver", true).commit()
        assertTrue(hasBatteryReceiver())

        // Destroying the host detaches the dream. The idle lets the detach callbacks run, after
        // which no battery receiver remains.
        host.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(hasBatteryReceiver())
        // Settings changed after the dream is gone do not bring the receiver back.
        prefs.edit().putBoolean("Reaction_Batt_Col", true).commit()
        assertFalse(hasBatteryReceiver())
    }
}
