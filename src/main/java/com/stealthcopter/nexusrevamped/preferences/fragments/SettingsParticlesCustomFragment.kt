/*
 * Builds the custom particle screen: a count slider and eight colour preferences. The slider
 * value, saved as a string, decides how many colour rows are visible. Changing the count or any
 * colour also switches the foreground setting to custom. The stored count is read when the screen
 * is built and written back by showParticlePrefs.
 */
package com.stealthcopter.nexusrevamped.preferences.fragments

import androidx.core.content.edit
import androidx.preference.Preference
import androidx.preference.SeekBarPreference
import com.stealthcopter.nexusrevamped.settings.Settings
import com.stealthcopter.nexusrevampedpro.R

class SettingsParticlesCustomFragment : SettingsFragment(R.xml.particles_custom) {

    override fun onPreferencesCreated() {
        // The slider and the eight colour rows are looked up together, so list index 0 is colour
        // 1.
        val slider = findPreference<SeekBarPreference>("Slider_Num_Particles")
        val particleColourPrefs = listOf(
            findPreference<Preference>(R.string.pref_particle_color1),
            findPreference<Preference>(R.string.pref_particle_color2),
            findPreference<Preference>(R.string.pref_particle_color3),
            findPreference<Preference>(R.string.pref_particle_color4),
            findPreference<Preference>(R.string.pref_particle_color5),
            findPreference<Preference>(R.string.pref_particle_color6),
            findPreference<Preference>(R.string.pref_particle_color7),
            findPreference<Preference>(R.string.pref_particle_color8)
        )

        // Sync colour titles to correct position
        particleColourPrefs.forEachIndexed { index, p ->
            p?.title = getString(R.string.setting_particle_color, index + 1)
            // Titles and summaries are built from index + 1, so index 0 is labelled colour 1.
            p?.summary = getString(R.string.setting_particle_color_summary, index + 1)
        }

        // The count is stored as a string, defaulting to "4", and converted to Int with toInt for
        // both the visibility update and the slider.
        val num = settings.getString(R.string.prefs_custom_particles_no, "4")
        showParticlePrefs(this, particleColourPrefs, num!!.toInt())
        slider?.value = num.toInt()

        // The slider reports its new value as an Int, which is used directly as the visible count.
        slider?.setOnPreferenceChangeListener { _, newValue ->
            showParticlePrefs(this, particleColourPrefs, newValue as Int)
            setForegroundCustom()
            true
        }

        // One listener instance is shared by all eight colour rows.
        val colorChanged = Preference.OnPreferenceChangeListener { _, _ ->
            setForegroundCustom()
            true
        }

        particleColourPrefs.forEach { p ->
            p?.onPreferenceChangeListener = colorChanged
        }
    }

    /**
     * Saves the count, then shows only the first count colour preferences. For example, count = 3
     * shows colours 1 to 3 and hides 4 to 8. Any count of 8 or more shows all of them, and 0 or
     * less hides all of them.
     */
    private fun showParticlePrefs(
        fragment: SettingsParticlesCustomFragment,
        particleColourPrefs: List<Preference?>,
        count: Int
    ) {
        // The count is written as a string so that the read in onPreferencesCreated finds the same
        // format.
        fragment.settings.prefs.edit {
            putString(fragment.getString(R.string.prefs_custom_particles_no), count.toString())
        }

        particleColourPrefs.forEachIndexed { index, p ->
            p?.isVisible = index < count
        }
    }

    /**
     * The custom foreground choice is stored by writing FG_CUSTOM's string form into "Setting_FG".
     */
    private fun setForegroundCustom() {
        preferenceManager.sharedPreferences?.edit {
            putString("Setting_FG", Settings.Companion.Foreground.FG_CUSTOM.toString())
        }
    }
}
