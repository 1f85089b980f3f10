/*
 * Shows the max and min particle colour settings only while the battery colour toggle is on. Their
 * visibility is set once from the stored value, which defaults to false so they start hidden. It
 * is set again from each new toggle value, and returning true lets that value be saved.
 */
package com.stealthcopter.nexusrevamped.preferences.fragments

import androidx.preference.Preference
import com.stealthcopter.nexusrevampedpro.R

class SettingsReactionBatteryFragment : SettingsFragment(R.xml.reaction_batt) {

    override fun onPreferencesCreated() {
        val battColor: Preference? = findPreference("Reaction_Batt_Col")
        val particleColMax: Preference? = findPreference("Setting_ParticleColMax")
        val particleColMin: Preference? = findPreference("Setting_ParticleColMin")

        fun showBatteryColors(show: Boolean) {
            particleColMax?.isVisible = show
            particleColMin?.isVisible = show
        }

        // initial vis
        showBatteryColors(settings.prefs.getBoolean("Reaction_Batt_Col", false))

        battColor?.setOnPreferenceChangeListener { preference, newValue ->
            showBatteryColors(newValue as Boolean)
            true
        }
    }
}
