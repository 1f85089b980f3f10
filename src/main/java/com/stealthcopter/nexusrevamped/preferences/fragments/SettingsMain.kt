/*
 * Builds the top-level settings screen. It fills the upgrade entry with the app-store name and
 * icon, and that entry opens the store page of the pro package. The upgrade category is hidden for
 * pro users. A reset entry asks for confirmation and then wipes all settings and files.
 */
package com.stealthcopter.nexusrevamped.preferences.fragments

import android.content.DialogInterface
import androidx.appcompat.content.res.AppCompatResources
import androidx.preference.Preference
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.stealthcopter.nexusrevamped.Const
import com.stealthcopter.nexusrevamped.launchAppStore
import com.stealthcopter.nexusrevampedpro.R

class SettingsMain : SettingsFragment(R.xml.settings) {

    override fun onPreferencesCreated() {
        val upgrade = findPreference<Preference>("Market_Upgrade")
        val cat = findPreference<Preference>("UpgradeCategory")

        upgrade?.icon = AppCompatResources.getDrawable(requireContext(), R.drawable.ic_app_store)
        cat?.title = Const.getAppStoreName()
        upgrade?.summary = getString(R.string.settings_upgrade_market_summary, Const.getAppStoreName())

        // Returning false leaves the click unconsumed, so the preference's default click handling
        // still runs after the store launch.
        upgrade?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            launchAppStore(requireActivity(), Const.PACKAGE_ID_PRO)
            false
        }

        if (settings.isProVersion) {
            findPreference<Preference>("UpgradeCategory")?.isVisible = false
        }

        // Returning false here likewise leaves the click unconsumed after the dialog is shown.
        findPreference<Preference>("Settings_Reset")?.setOnPreferenceClickListener {
            showClearDialog()
            false
        }
    }

    /**
     * The negative button only dismisses the dialog. Confirming clears all settings and stored
     * files, then finishes the activity.
     */
    private fun showClearDialog() {
        val dialogBuilder = MaterialAlertDialogBuilder(requireActivity())
        dialogBuilder.setTitle(R.string.reset).setMessage(R.string.reset_summary)
            .setNegativeButton(R.string.no) { dialog: DialogInterface?, which: Int -> }
            .setPositiveButton(R.string.yes) { dialog: DialogInterface?, which: Int ->
                settings.clearAllSettingsAndFiles()
                requireActivity().finish()
            }.create().show()
    }
}
