/*
 * Covers parts of the older PreferenceActivity-based screens: the colour preference, its drawn
 * picker view and PresetActivity's theme save and load slots. The first two tests build their
 * subjects directly, while the slot test seeds the preferences file before the lazily built
 * PresetActivity first reads it.
 */
package com.stealthcopter.nexusshared

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.preference.PreferenceActivity
import android.view.View
import android.widget.LinearLayout
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The 1.x screens' own parts: the colour picker and the theme save slots. */
@RunWith(RobolectricTestRunner::class)
class OlderScreensTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * The same preferences file the app uses, so seeded values are what the slots save and load.
     */
    private val prefs = ctx.getSharedPreferences("NexusRevampedSettings", Context.MODE_PRIVATE)

    /**
     * An empty PreferenceActivity is enough to give the preference a context and a preference
     * manager.
     */
    class Host : PreferenceActivity()

    @Test
    fun colourPreferenceStartsAtItsDefault() {
        val activity = Robolectric.buildActivity(Host::class.java).setup().get()
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(android.R.attr.key, "Setting_BG_Color")
            // A colour name: the test's attribute set would turn "#FF0000" into a number.
            .addAttribute(android.R.attr.defaultValue, "red")
            .build()
        // The preference is built from the attribute set alone, with a key and a default but no
        // layout.
        val picker = PreferenceColorPicker(activity, attrs)
        @Suppress("DEPRECATION")
        activity.preferenceManager.createPreferenceScreen(activity).addPreference(picker)
        // Adding the picker to a screen makes it read its persisted or default value, so mColor is
        // checked only after addPreference.
        assertEquals(Color.RED, picker.mColor)
    }

    @Test
    @Config(qualifiers = "w400dp-h700dp-mdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun colourPickerDrawsOpaqueBoxWithinItsScaledSizeAndMarksItsHue() {
        val view = PreferenceColorPickerView(ctx, null)
        view.setColor(Color.BLUE)
        // huePos is private, so it is read by reflection; it holds the hue marker's position along
        // the strip.
        val huePos = PreferenceColorPickerView::class.java.getDeclaredField("huePos").apply { isAccessible = true }.getFloat(view)
        // The strip under the marker holds the box's hue.
        assertEquals(Color.BLUE, view.getColor())
        val bars = PreferenceColorPickerView::class.java.getDeclaredField("mHueBarColors").apply { isAccessible = true }.get(view) as IntArray
        // Scaling the marker position into the 256-entry colour array must land on an entry equal
        // to the box colour.
        assertEquals(Color.BLUE, bars[(256 * huePos / 344).toInt()])

        // 400 px wide: scale 400 / 420, so 361 x 333, the box's top right near (252, 80).
        view.measure(0, 0)
        // Measured with unspecified specs, the view picks its own scaled size and is then laid out
        // at that size.
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        val bitmap = Bitmap.createBitmap(view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Just inside the box's top right the pixel is fully opaque; the point near the bottom
        // left lies outside anything drawn and stays transparent.
        assertEquals(255, Color.alpha(bitmap.getPixel(250, 82)))
        assertEquals(0, Color.alpha(bitmap.getPixel(100, 328)))
    }

    private fun slot(button: Int) {
        // Always uses the first save-load row.
        val row = activity.findViewById<LinearLayout>(R.id.saveLoadLayout).getChildAt(0)
        row.findViewById<View>(button).performClick()
    }

    /**
     * Lazy, so the activity is created at the first slot call, after the test has written its
     * preferences.
     */
    private val activity by lazy { Robolectric.buildActivity(PresetActivity::class.java).setup().get() }

    @Test
    fun themeSlotSavesAndLoadsSettingsButNotDownloads() {
        // An empty background path and a downloaded theme slot are seeded, so both the empty
        // string and the download key can be checked after loading.
        prefs.edit().putString("Setting_BG", "7").putString("Setting_Background_URI", "")
            .putString("Download_Slot_5", "S:Setting_BG:3#").commit()
        // Saving copies the current settings into the slot; changing them afterwards gives loading
        // something to restore.
        slot(R.id.saveThemeButton)
        prefs.edit().putString("Setting_BG", "2").putString("Setting_Background_URI", "/sdcard/x.png").commit()
        slot(R.id.loadThemeButton)
        assertEquals("7", prefs.getString("Setting_BG", null))
        assertEquals("", prefs.getString("Setting_Background_URI", null))
        // The download slot is not part of the saved theme, so loading leaves its value as it was.
        assertEquals("S:Setting_BG:3#", prefs.getString("Download_Slot_5", null))
    }
}
