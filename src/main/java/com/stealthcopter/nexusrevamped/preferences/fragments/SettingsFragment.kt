/*
 * Supplies the shared base for the settings screens. Each subclass passes an XML layout and,
 * optionally, keys of pro-only preferences. Creation binds the fragment to the app's named
 * shared-preferences file, inflates the layout, runs the subclass hook onPreferencesCreated, and
 * then applies the pro restriction. Both steps run again on every onResume, and colour preferences
 * get their own dialog.
 */
package com.stealthcopter.nexusrevamped.preferences.fragments

import android.content.Context
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.rarepebble.colorpicker.ColorPreference
import com.stealthcopter.nexusrevamped.Const
import com.stealthcopter.nexusrevamped.NexusSettingsActivity
import com.stealthcopter.nexusrevamped.settings.Settings
import com.stealthcopter.nexusrevampedpro.R
import timber.log.Timber

open class SettingsFragment(private val xmlId: Int, private val proFeatureKeys: List<String> = listOf()) :
    PreferenceFragmentCompat() {

    /**
     * Each fragment creates its own Settings instance, which the subclasses use for pro checks and
     * stored values.
     */
    val settings = Settings()

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // This has to come before setPreferencesFromResource so that the inflated preferences read
        // and write the named file rather than the default one.
        preferenceManager.sharedPreferencesName = Const.SHARED_PREFS_NAME
        Timber.i("Settings: ${this.javaClass}")
        setPreferencesFromResource(xmlId, rootKey)
        onPreferencesCreated()
        // This runs after the subclass hook so that, for non-pro users, the upgrade listener
        // replaces any click listener the subclass set on a pro key.
        afterPreferencesCreated()
    }

    open fun onPreferencesCreated() {}

    private fun afterPreferencesCreated() {
        proFeatureKeys.forEach { key ->
            findPreference<Preference>(key)?.let { pref ->
                applyProRestriction(
                    pref,
                    context
                )
            }
        }
    }

    private fun applyProRestriction(
        pref: Preference,
        context: Context?
    ) {
        // For pro users, pro-key preferences are left untouched.
        if (!settings.isProVersion) {
            val noProText = getString(R.string.pro_only)
            if (pref.summary == null) {
                pref.summary = noProText
            } else if (pref.summary?.contains(noProText) == false) {
                pref.summary = "$noProText ${pref.summary}"
            }
            pref.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // The upgrade dialog opens only when the captured context is a
                // NexusSettingsActivity; otherwise the click is consumed and nothing happens.
                if (context is NexusSettingsActivity) {
                    context.upgradeDialog(false)
                }
                true
            }
        }
    }

    override fun onDisplayPreferenceDialog(preference: Preference) {
        if (preference is ColorPreference) {
            // The colour picker preference shows its own dialog, with this fragment as target and
            // request code 0.
            preference.showDialog(this, 0)
        } else {
            // Could not be handled here. Try with the super method.
            super.onDisplayPreferenceDialog(preference)
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-running the hooks sets the listeners, icons and visibility again from the current
        // stored values, and checks the pro state again.
        onPreferencesCreated()
        afterPreferencesCreated()
    }

    /**
     * Looks up a preference by a string-resource key rather than a literal key.
     */
    fun <T : Preference?> findPreference(@StringRes resId: Int): T? {
        return findPreference(getString(resId))
    }
}
