/*
 * Drives the theme screen end to end. openPresets navigates to it, rows lays out its list and maps
 * each row by the name it shows, and answerDialog fills in and confirms the naming dialog. One
 * test applies a built-in preset and checks the preferences and background file it leaves behind.
 * The other saves, renames, deletes and reactivates a user theme, checking which values and which
 * background image come back. Both tests share the app's preferences file and the background image
 * in filesDir.
 */
package com.stealthcopter.nexusrevamped

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import org.robolectric.RobolectricTestRunner
import com.google.android.material.tabs.TabLayout
import com.stealthcopter.nexusrevamped.preferences.fragments.PresetFragment
import com.stealthcopter.nexusrevampedpro.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** The themes screen, opened from the main settings screen's preference as the program does. */
@RunWith(RobolectricTestRunner::class)
class PresetsTest {

    private val app: Context = ApplicationProvider.getApplicationContext()
    private val prefs = app.getSharedPreferences("NexusRevampedSettings", Context.MODE_PRIVATE)
    /**
     * The background picture that themes save and restore; applying a preset without one deletes
     * it.
     */
    private val bgImage = File(app.filesDir, "background.image")
    private lateinit var activity: NexusSettingsActivity
    private lateinit var screen: View

    private fun openPresets() {
        activity = Robolectric.buildActivity(NexusSettingsActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        val main = activity.supportFragmentManager.findFragmentById(R.id.content_pane) as PreferenceFragmentCompat
        // A local recursive search that returns the first preference at any depth whose fragment
        // is PresetFragment.
        fun find(g: PreferenceGroup): Preference? = (0 until g.preferenceCount).map { g.getPreference(it) }
            .firstNotNullOfOrNull { if (it.fragment == PresetFragment::class.java.name) it else (it as? PreferenceGroup)?.let(::find) }
        find(main.preferenceScreen)!!.performClick()
        ShadowLooper.idleMainLooper()
        // The click replaced the content pane, which now holds PresetFragment.
        screen = (activity.supportFragmentManager.findFragmentById(R.id.content_pane) as PresetFragment).requireView()
    }

    private fun rows(): Map<String, View> {
        ShadowLooper.idleMainLooper()
        val rv = screen.findViewById<RecyclerView>(R.id.presetRecyclerView)
        // RecyclerView creates row views only during layout, so it is measured and laid out by
        // hand at 1080 × 4000 pixels. Rows falling beyond that height would not be returned.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 4000)
        // Keyed by name text, so two rows with the same name would collapse into one entry.
        return (0 until rv.childCount).map { rv.getChildAt(it) }
            .associateBy { it.findViewById<TextView>(R.id.name).text.toString() }
    }

    private fun answerDialog(name: String, expectedStart: String = "") {
        ShadowLooper.idleMainLooper()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The field starts empty for a new theme and holds the current name when renaming.
        val field = dialog.findViewById<EditText>(R.id.renameEditText)!!
        assertEquals(expectedStart, field.text.toString())
        field.setText(name)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun presetTabListsPresetsAndMatrixAppliesItAndCloses() {
        bgImage.writeText("old image")
        openPresets()
        val rows = rows()
        // The first tab lists 9 built-in presets.
        assertEquals(9, rows.size)
        rows.getValue("Matrix").performClick()
        assertEquals("-1", prefs.getString("Setting_FG", null))
        assertEquals(-0xf400e1, prefs.getInt("particle_color1", 0))
        assertEquals(100, prefs.getInt("Setting_SpawnDensity", 0))
        // The Matrix preset carries no background, so the earlier image file is deleted. Applying
        // the preset also finishes the settings activity.
        assertFalse(bgImage.exists())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun savedTabSavesRenamesDeletesAndActivatesThemes() {
        openPresets()
        // Tab index 1 holds the user's saved themes.
        screen.findViewById<TabLayout>(R.id.presetTabs).getTabAt(1)!!.select()
        // Nothing saved: the placeholder line, which applies nothing and keeps the screen open.
        assertEquals(setOf("No custom themes saved yet"), rows().keys)
        rows().values.single().performClick()
        assertFalse(activity.isFinishing)

        // These values and the image are what the theme captures when it is saved.
        prefs.edit().putInt("Setting_SpawnDensity", 77).putString("Setting_FG", "3")
            .putBoolean("Setting_Parallax", false).commit()
        bgImage.writeText("my image")
        screen.findViewById<View>(R.id.saveNewThemeFAB).performClick()
        answerDialog("Mine")
        // The positive button saved the theme under the typed name.
        assertEquals(setOf("Mine"), rows().keys)

        rows().getValue("Mine").findViewById<View>(R.id.renameButton).performClick()
        // Rename changes the existing entry, so the list still has a single row.
        answerDialog("Ours", expectedStart = "Mine")
        assertEquals(setOf("Ours"), rows().keys)

        screen.findViewById<View>(R.id.saveNewThemeFAB).performClick()
        answerDialog("Other")
        assertEquals(setOf("Ours", "Other"), rows().keys)
        rows().getValue("Other").findViewById<View>(R.id.deleteButton).performClick()
        // Deleting Other leaves Ours untouched.
        assertEquals(setOf("Ours"), rows().keys)

        // Change everything, then activate the saved theme: JSON numbers come back as Ints.
        prefs.edit().putInt("Setting_SpawnDensity", 5).putString("Setting_FG", "1").putInt("fps", 60).commit()
        // Deleting the image means its return below can only come from the saved theme.
        bgImage.delete()
        rows().getValue("Ours").performClick()
        assertEquals(77, prefs.getInt("Setting_SpawnDensity", 0))
        assertEquals("3", prefs.getString("Setting_FG", null))
        assertFalse(prefs.getBoolean("Setting_Parallax", true))
        // fps was not in the theme and is removed, so activation replaces the preference set
        // rather than merging into it.
        assertFalse(prefs.contains("fps"))
        // Launch state is kept out of themes, so it keeps its Long type.
        assertEquals(1L, prefs.getLong("launch_count", 0))
        // The theme kept its own copy of the image, which activation writes back here.
        assertEquals("my image", bgImage.readText())
        assertTrue(activity.isFinishing)
    }
}
