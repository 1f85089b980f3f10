/*
 * Sets up the particle settings screen. It fills the single and multi foreground lists with
 * titles, string ids and colour previews, and keeps a radio-style icon and colour preview on
 * whichever of single, multi or custom foreground is active. It also links the speed toggle and
 * the min and max speed bars. The nested helpers capture the preferences found at the start, so
 * every listener works on those same references. setOptionSelected runs once with the stored
 * foreground, then again after each list change.
 */
package com.stealthcopter.nexusrevamped.preferences.fragments

import androidx.preference.Preference
import androidx.preference.SeekBarPreference
import com.stealthcopter.nexusrevamped.preferences.prefrences.PreferenceIcon
import com.stealthcopter.nexusrevamped.preferences.prefrences.PreferenceListIcon
import com.stealthcopter.nexusrevamped.settings.Settings
import com.stealthcopter.nexusrevampedpro.R
import timber.log.Timber
import kotlin.math.max
import kotlin.math.min

class SettingsParticlesFragment : SettingsFragment(R.xml.particles, listOf("CustomPartCols")) {

    override fun onPreferencesCreated() {
        // findPreference gives null when the key is not in the screen's XML. Every use below is
        // null-guarded, so a missing key only skips that part.
        val foregroundSingle: PreferenceListIcon? = findPreference("Setting_FG")
        val foregroundMulti: PreferenceListIcon? = findPreference("Setting_FG_MULTI")
        val foregroundCustom: PreferenceIcon? = findPreference("CustomPartCols")

        // Set up list of preferences
        if (foregroundSingle != null) {
            foregroundSingle.entries = Settings.Companion.Foreground.single.map{getString(it.title)}.toTypedArray()
            // Entries and values both map the same list in the same order, so index i of each
            // refers to the same foreground.
            foregroundSingle.entryValues = Settings.Companion.Foreground.single.map{it.id.toString()}.toTypedArray()
            // Preview colours are keyed by the same string id used as the entry value, so each row
            // can find its own colours.
            foregroundSingle.setEntryColors(Settings.Companion.Foreground.single.map{it.id.toString() to settings.getColorsFromForeground(it) }.toMap())
        }
        if (foregroundMulti != null) {
            foregroundMulti.entries = Settings.Companion.Foreground.multi.map{getString(it.title)}.toTypedArray()
            foregroundMulti.entryValues = Settings.Companion.Foreground.multi.map{it.id.toString()}.toTypedArray()
            foregroundMulti.setEntryColors(Settings.Companion.Foreground.multi.map{it.id.toString() to settings.getColorsFromForeground(it)  }.toMap())
        }

        // Setup speed
        val speedSingle: Preference? = findPreference("Setting_SpeedSingle")
        val speedMin: SeekBarPreference? = findPreference("Setting_SpeedMin")
        val speedMax: SeekBarPreference? = findPreference("Setting_SpeedMax")

        fun prefMaxSpeedVisible(speedMin: SeekBarPreference?, speedMax: SeekBarPreference?, visible: Boolean) {
            speedMax?.isVisible = visible
            // With a single speed the min bar stands alone, so its extra summary is removed.
            speedMin?.summary = if(visible) getString(R.string.min_speed) else null
        }
        // The toggle defaults to true when it has never been stored, so the max bar starts hidden
        // unless single speed was turned off.
        prefMaxSpeedVisible(speedMin, speedMax, !settings.prefs.getBoolean("Setting_SpeedSingle", true))
        speedSingle?.setOnPreferenceChangeListener { preference, newValue ->
            prefMaxSpeedVisible(speedMin, speedMax, newValue == false)
            true
        }

        // The two bars are kept ordered so min never exceeds max. Dragging min to 70 while max is
        // 50 gives min 50 and max 70. The listeners store both values themselves and return false,
        // so the dragged bar does not then overwrite its swapped value.
        fun updateSpeeds(speedMin: SeekBarPreference?, speedMax: SeekBarPreference?, progress1: Int, progress2: Int) {
            val min = min(progress1, progress2)
            val max = max(progress1, progress2)
            speedMin?.value = min
            speedMax?.value = max
        }
        speedMin?.setOnPreferenceChangeListener { preference, newValue ->
            if (speedMax != null) {
                // If the max bar is missing, nothing is stored, because this listener still
                // returns false.
                updateSpeeds(speedMin, speedMax, newValue as Int, speedMax.value)
            }
            false
        }
        speedMax?.setOnPreferenceChangeListener { preference, newValue ->
            Timber.d("Max changed " + newValue)
            if (speedMin != null) {
                updateSpeeds(speedMin, speedMax, speedMin.value, newValue as Int)
            }
            // False blocks the automatic save, since updateSpeeds has already written both values.
            false
        }


        // Set appropriate radio check indicator
        fun setOptionSelected(foreground: Settings.Companion.Foreground) {
            // Each branch checks exactly one row and clears the other two, so only the active
            // option shows a colour preview.
            when(foreground.type) {
                Settings.Companion.ForegroundType.SINGLE -> {
                    foregroundSingle?.setIcon(R.drawable.radio_checked)
                    foregroundMulti?.setIcon(R.drawable.radio_unchecked)
                    foregroundCustom?.setIcon(R.drawable.radio_unchecked)
                    foregroundMulti?.clear()
                    foregroundSingle?.setImageColors(settings.getColorsFromForeground(foreground))
                    foregroundCustom?.clear()
                }
                Settings.Companion.ForegroundType.MULTI -> {
                    foregroundSingle?.setIcon(R.drawable.radio_unchecked)
                    foregroundMulti?.setIcon(R.drawable.radio_checked)
                    foregroundCustom?.setIcon(R.drawable.radio_unchecked)
                    foregroundMulti?.setImageColors(settings.getColorsFromForeground(foreground))
                    foregroundSingle?.clear()
                    foregroundCustom?.clear()
                }
                Settings.Companion.ForegroundType.CUSTOM -> {
                    foregroundSingle?.setIcon(R.drawable.radio_unchecked)
                    foregroundMulti?.setIcon(R.drawable.radio_unchecked)
                    foregroundCustom?.setIcon(R.drawable.radio_checked)
                    foregroundMulti?.clear()
                    foregroundSingle?.clear()
                    foregroundCustom?.setImageColors(settings.getColorsFromForeground(foreground))
                }
            }
        }
        // Sets the icons and preview from the stored foreground before the user changes anything.
        setOptionSelected(settings.foreground)

        // React to changes
        foregroundSingle?.setOnPreferenceChangeListener { preference, newValue ->
            setOptionSelected(Settings.Companion.Foreground.fromId((newValue as String).toIntOrNull()))
            true
        }
        foregroundMulti?.setOnPreferenceChangeListener { preference, newValue ->
            // Store the chosen multi option under the main foreground key as well
            preferenceManager.sharedPreferences?.edit()?.putString("Setting_FG", newValue as String)?.apply()

            // The list change is still accepted by returning true, so the multi list also saves
            // the value under its own key.
            setOptionSelected(Settings.Companion.Foreground.fromId((newValue as String).toIntOrNull()))
            true
        }
    }
}
