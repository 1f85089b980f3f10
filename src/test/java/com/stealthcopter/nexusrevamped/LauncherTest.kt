/*
 * Covers the launcher screen, a nested settings screen, the particle renderer and the settings
 * migration, all against the app's shared preferences. The launcher test follows each button to
 * the intent it starts or the view it hides. The appearance test reaches its screen through
 * byFragment and open, then checks that seek bars write, undo and reset stored values. The
 * renderer test counts calls made to a recording GL10 proxy. The migration test seeds 1.x-style
 * values and runs the application's onCreate twice, showing the upgrade is applied once.
 */
package com.stealthcopter.nexusrevamped

import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.SeekBar
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.robolectric.RobolectricTestRunner
import com.stealthcopter.nexusrevamped.preferences.fragments.ParticleAppearanceFragment
import com.stealthcopter.nexusrevamped.wallpaper.render.ParticlesRenderer
import com.stealthcopter.nexusrevampedpro.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import javax.microedition.khronos.opengles.GL10

@RunWith(RobolectricTestRunner::class)
class LauncherTest {

    /**
     * The cast requires App to be the installed Application. The migration test calls onCreate on
     * it directly.
     */
    private val app: App = ApplicationProvider.getApplicationContext()
    private val prefs = app.getSharedPreferences(Const.SHARED_PREFS_NAME, Context.MODE_PRIVATE)

    @Test
    fun launcherOpensChooserSettingsAndFullscreen() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val holder = activity.findViewById<View>(R.id.buttonHolder)
        // isShown also requires every ancestor to be visible, so this checks the whole path up to
        // the window.
        for (id in listOf(R.id.glview, R.id.btnWallPaper, R.id.buttonSettings, R.id.buttonFullscreen)) {
            assertTrue(activity.findViewById<View>(id).isShown)
        }

        activity.findViewById<View>(R.id.btnWallPaper).performClick()
        // nextStartedActivity removes the recorded intent it returns, so each later call sees only
        // the next start.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, chooser.action)
        // The chooser must name the wallpaper service inside this app's own package, as the next
        // two asserts check.
        val component = chooser.getParcelableExtra<ComponentName>(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT)!!
        assertEquals("com.stealthcopter.nexusrevampedpro.MyWallpaperService", component.className)
        assertEquals(app.packageName, component.packageName)

        activity.findViewById<View>(R.id.buttonSettings).performClick()
        assertEquals(NexusSettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        activity.findViewById<View>(R.id.buttonFullscreen).performClick()
        // Fullscreen hides only the button holder. The first back press restores it without
        // leaving, and only the second finishes the activity.
        assertEquals(View.GONE, holder.visibility)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(View.VISIBLE, holder.visibility)
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
        controller.pause().stop().destroy()
    }

    /**
     * Searches depth-first by the preference's fragment class name, descending into nested groups.
     * Returns the first match or null.
     */
    private fun PreferenceGroup.byFragment(name: String): Preference? {
        for (i in 0 until preferenceCount) {
            val p = getPreference(i)
            if (p.fragment == name) return p
            if (p is PreferenceGroup) p.byFragment(name)?.let { return it }
        }
        return null
    }

    private fun open(activity: NexusSettingsActivity, fragmentClass: String) {
        val current = activity.supportFragmentManager.findFragmentById(R.id.content_pane) as PreferenceFragmentCompat
        // Clicking a preference that names a fragment replaces the content pane. The idle lets
        // that transaction finish, so the next findFragmentById sees the new screen.
        current.preferenceScreen.byFragment(fragmentClass)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun appearanceStoresBarsUndoAndDefaults() {
        // The seeded values differ from the 200 and 40 written later, so undo can be shown to
        // restore them.
        prefs.edit().putInt("Setting_Saturation_Head", 120).putInt("Setting_Tails", 20).commit()
        val activity = Robolectric.buildActivity(NexusSettingsActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The appearance screen is reached only through the particles screen, so the two are
        // opened in this order.
        open(activity, "com.stealthcopter.nexusrevamped.preferences.fragments.SettingsParticlesFragment")
        open(activity, ParticleAppearanceFragment::class.java.name)
        val view = activity.supportFragmentManager.findFragmentById(R.id.content_pane)!!.requireView()
        val head = view.findViewById<SeekBar>(R.id.seek_head)
        val length = view.findViewById<SeekBar>(R.id.seek_length)
        assertEquals(120, head.progress)

        // Progress set from code, not by a user, still writes through to the preferences at once.
        head.progress = 200
        length.progress = 40
        assertEquals(200, prefs.getInt("Setting_Saturation_Head", 0))
        assertEquals(40, prefs.getInt("Setting_Tails", 0))

        // Undo returns to the values from when the screen opened (120 and 20), not the 200 and 40
        // written since.
        view.findViewById<View>(R.id.button_undo).performClick()
        assertEquals(120, prefs.getInt("Setting_Saturation_Head", 0))
        assertEquals(20, prefs.getInt("Setting_Tails", 0))

        view.findViewById<View>(R.id.button_defaults).performClick()
        val defaults = mapOf(
            "Setting_Saturation_Head" to Const.particleDefaultSaturationHead,
            "Setting_Saturation_Tail" to Const.particleDefaultSaturationTail,
            "Setting_Saturation_Glow" to Const.particleDefaultSaturationGlow,
            "Setting_Tails" to Const.particleDefaultLength,
            "Setting_Glow_Size" to Const.particleDefaultGlowSize
        )
        // The key is passed as the message, so a failure names the preference.
        defaults.forEach { (key, value) -> assertEquals(key, value, prefs.getInt(key, -1)) }
    }

    @Test
    fun particlesRendererDrawsCubeWithItsSettings() {
        val calls = mutableListOf<Pair<String, Array<Any?>>>()
        // Records every call's name and arguments. Int-returning methods get 0 and all others
        // null, which lets the renderer run without a real GL context.
        val gl = Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, m, args ->
            calls += m.name to (args ?: arrayOf())
            if (m.returnType == Int::class.javaPrimitiveType) 0 else null
        } as GL10
        val renderer = ParticlesRenderer()
        renderer.setHead(255)
        renderer.setLength(0)
        renderer.setBeamHeight(10)
        // A 200 × 400 surface, with head brightness 255, tail length 0 and beam height 10.
        renderer.onSurfaceChanged(gl, 200, 400)
        renderer.onDrawFrame(gl)
        // Three beams, each a head (alpha 255/255) and five glow passes; no tails at length 0.
        assertEquals(3, calls.count { it.first == "glColor4f" && it.second[3] == 1.0f && it.second.take(3) != listOf(1f, 1f, 1f) })
        // 19 draws: one apart from the beams, plus a head and five glow passes for each of the
        // three beams.
        assertEquals(1 + 3 * 6, calls.count { it.first == "glDrawElements" })

        calls.clear()
        renderer.setLength(5)
        renderer.onDrawFrame(gl)
        // Length 5 adds one tail draw per beam: 1 + 3 × 7 = 22.
        assertEquals(1 + 3 * 7, calls.count { it.first == "glDrawElements" })

        // The background is uploaded each frame; each frame frees the texture of the one before.
        renderer.setBGBitmap(android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888))
        calls.clear()
        repeat(3) { renderer.onDrawFrame(gl) }
        assertEquals(3, calls.count { it.first == "glGenTextures" })
        assertEquals(3, calls.count { it.first == "glDeleteTextures" })
    }

    @Test
    fun oneXSettingsMigrateOnStart() {
        // clear removes every key, including any version mark written when the app started, so the
        // next onCreate treats these as 1.x values.
        prefs.edit().clear()
            .putString("Setting_Part_Scale", "80")
            .putString("Setting_SpeedSingle", "false")
            .putString("Setting_Particle1Color", "-65536")
            .putString("Setting_Particle2Color", "-1")
            .putInt("particle_color2", 5)
            .putString("Setting_BG_Color", "blue")
            .putString("Setting_Tails", "x")
            .putBoolean("Tracking", false)
            .putString("Setting_BG", "5")
            .commit()
        // No idle follows, so the migration reads and rewrites the preferences synchronously
        // inside onCreate.
        app.onCreate()

        // The string "80" became the Int 80, and "false" became a Boolean. The colour string moved
        // to particle_color1 as an Int.
        assertEquals(80, prefs.getInt("Setting_Part_Scale", 0))
        assertFalse(prefs.getBoolean("Setting_SpeedSingle", true))
        assertEquals(-65536, prefs.getInt("particle_color1", 0))
        // A value already under the new key wins; unreadable values are dropped.
        assertEquals(5, prefs.getInt("particle_color2", 0))
        assertFalse(prefs.getBoolean("tracking", true))
        // The 1.x choice is migrated before crash reporting reads it.
        assertEquals(false, FirebaseCrashlytics.getInstance().collectionEnabled)
        // Setting_BG stays a String, and preference_version 3 marks the migration as done.
        assertEquals("5", prefs.getString("Setting_BG", null))
        assertEquals(3, prefs.getInt("preference_version", 0))
        // Old keys are removed once their values have moved, and the unreadable "x" and "blue" go
        // with them.
        for (gone in listOf("Setting_Tails", "Setting_Particle1Color", "Setting_Particle2Color", "Setting_BG_Color", "bg_color", "Tracking")) {
            assertFalse(gone, prefs.contains(gone))
        }

        val migrated = prefs.all.toMap()
        // The second run sees preference_version 3 and changes nothing. So even a String put back
        // under an already migrated key survives.
        prefs.edit().putString("Setting_Part_Scale", "70").commit()
        app.onCreate()
        assertEquals(migrated + ("Setting_Part_Scale" to "70"), prefs.all)
    }
}
