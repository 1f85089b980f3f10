/*
 * Caps the FPS slider at 120 for the pro version and 60 otherwise. Its summary joins the base
 * text, a pro note shown only to non-pro users, and the display's refresh rate cut to a whole
 * number, so 59.94 Hz shows as 59.
 */
package com.stealthcopter.nexusrevamped.preferences.fragments

import android.content.Context
import android.view.WindowManager
import androidx.preference.SeekBarPreference
import com.stealthcopter.nexusrevampedpro.R

class SettingsPerformanceFragment : SettingsFragment(R.xml.performance) {
    override fun onPreferencesCreated() {
        val preferenceFPS = findPreference<SeekBarPreference>(R.string.pref_fps)
        val windowManager = requireContext().getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val refreshRate =windowManager.defaultDisplay.getRefreshRate()

        preferenceFPS?.apply {
            max = if (settings.isProVersion) 120 else 60
            summary = getString(
                R.string.setting_fps_summary) + (if(!settings.isProVersion) getString(R.string.setting_fps_summary_pro) else "") + ". " + getString(R.string.refresh_rate_device, refreshRate.toInt()
            )
        }
    }
}
