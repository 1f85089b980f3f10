/*
 * Builds the background settings screen, where the user picks one of three exclusive sources: a
 * solid colour, a built-in texture from a list, or a custom image. Each of the three preferences
 * has a change listener that writes "Setting_BG" where needed and then calls setOptionSelected.
 * setOptionSelected moves the radio icon, enables or disables the tint switch, updates the preview
 * images, and clears the stored values of the sources that were not chosen. The tint colour row is
 * shown only while the tint switch is on. All of this runs again on every resume through
 * SettingsFragment.
 */
package com.stealthcopter.nexusrevamped.preferences.fragments

import android.content.Intent
import androidx.core.content.edit
import androidx.preference.Preference
import com.stealthcopter.nexusrevamped.Const
import com.stealthcopter.nexusrevamped.preferences.prefrences.PreferenceIcon
import com.stealthcopter.nexusrevamped.preferences.prefrences.PreferenceListIcon
import com.stealthcopter.nexusrevamped.settings.Settings
import com.stealthcopter.nexusrevamped.settings.deleteBackgroundImage
import com.stealthcopter.nexusrevampedpro.R
import timber.log.Timber

/**
 * Settings_CustomBG is listed as a pro key. For non-pro users, SettingsFragment applies its
 * restriction after onPreferencesCreated, so the upgrade prompt replaces the image-picker click
 * listener set below.
 */
class SettingsBackgroundFragment : SettingsFragment(R.xml.background, listOf("Settings_CustomBG")) {
    override fun onPreferencesCreated() {
        val bgColor = findPreference<Preference>(R.string.pref_bg_color)
        val bgList = findPreference<PreferenceListIcon>("Setting_BG")
        val bgCustom = findPreference<PreferenceIcon>("Settings_CustomBG")
        val bgTint = findPreference<Preference>("Setting_BG_TINT")
        val bgTintColor = findPreference<Preference>(R.string.pref_bg_tint_color)

        // Entries, entry values and entry backgrounds all come from the same textures list in the
        // same order, so the title at index i pairs with the id at index i, and each background is
        // keyed by that id's string.
        bgList?.entries = Settings.Companion.Background.textures.map { getString(it.title) }.toTypedArray()
        bgList?.entryValues = Settings.Companion.Background.textures.map { it.id.toString() }.toTypedArray()
        bgList?.setEntryBackgrounds(Settings.Companion.Background.textures.associate { it.id.toString() to it })

        fun setBgTintVisible(visible: Boolean) {
            bgTintColor?.isVisible = visible
        }

        // Init
        setBgTintVisible(preferenceManager.sharedPreferences?.getBoolean("Setting_BG_TINT", false) ?: false)
        // The radio icons and previews start from the background currently saved in settings.
        bgColor.setOptionSelected(bgList, bgCustom, bgTint, this, settings.background)

        // Picking a colour stores BG_COLOR as the background. Returning true lets the colour
        // preference persist its own new value.
        bgColor?.setOnPreferenceChangeListener { _, _ ->
            preferenceManager.sharedPreferences?.edit {
                putString("Setting_BG", Settings.Companion.Background.BG_COLOR.toString())
            }
            bgColor.setOptionSelected(bgList, bgCustom, bgTint, this, Settings.Companion.Background.BG_COLOR)
            true
        }

        // The list persists the chosen id itself when this returns true, so no manual write is
        // needed here. The id arrives as a string and is parsed with toIntOrNull before the
        // lookup.
        bgList?.setOnPreferenceChangeListener { _, newValue ->
            val newBg = Settings.Companion.Background.fromId((newValue as String).toIntOrNull())
            bgColor.setOptionSelected(bgList, bgCustom, bgTint, this, newBg)
            true
        }

        // Choosing a custom image saves BG_CUSTOM as the current background, the same way the
        // colour listener saves BG_COLOR.
        bgCustom?.setOnPreferenceChangeListener { _, _ ->
            preferenceManager.sharedPreferences?.edit {
                putString("Setting_BG", Settings.Companion.Background.BG_CUSTOM.toString())
            }
            bgColor.setOptionSelected(bgList, bgCustom, bgTint, this, Settings.Companion.Background.BG_CUSTOM)
            true
        }

        // Returning true marks the click as handled after the picker for openable image documents
        // is started.
        bgCustom?.setOnPreferenceClickListener {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.type = "image/*"

            // Result is handled by the hosting activity with request code ACTION_SELECT_IMAGE
            activity?.startActivityForResult(intent, Const.ACTION_SELECT_IMAGE)
            true
        }

        // The tint colour row follows the switch's new value right away, before the value is
        // saved.
        bgTint?.setOnPreferenceChangeListener { _, newValue ->
            setBgTintVisible(newValue as Boolean)
            true
        }
    }

    /**
     * The receiver is the colour preference, so in each branch exactly one of the colour, list and
     * custom rows gets the checked icon. In the custom and texture branches the saved colour is
     * removed; in the colour and texture branches the stored image is deleted. Only the custom
     * choice keeps the image file.
     */
    private fun Preference?.setOptionSelected(
        bgList: Preference?,
        bgCustom: Preference?,
        bgTint: Preference?,
        fragment: SettingsBackgroundFragment,
        background: Settings.Companion.Background
    ) {
        Timber.d("Background: %s", background)
        when (background) {
            Settings.Companion.Background.BG_CUSTOM -> {
                this?.setIcon(R.drawable.radio_unchecked)
                bgList?.setIcon(R.drawable.radio_unchecked)
                bgCustom?.setIcon(R.drawable.radio_checked)
                bgTint?.isEnabled = true

                // Set image
                (bgCustom as PreferenceIcon?)?.setImageFromPath("background.image")
                (bgList as PreferenceListIcon?)?.clear()

                fragment.preferenceManager.sharedPreferences?.edit {
                    remove(getString(R.string.pref_bg_color))
                }
            }
            // Tint is disabled only for a solid colour; both image-based choices enable it.
            Settings.Companion.Background.BG_COLOR -> {
                this?.setIcon(R.drawable.radio_checked)
                bgList?.setIcon(R.drawable.radio_unchecked)
                bgCustom?.setIcon(R.drawable.radio_unchecked)
                bgTint?.isEnabled = false

                // Remove images
                (bgCustom as PreferenceIcon?)?.clear()
                (bgList as PreferenceListIcon?)?.clear()

                // Delete stored image
                deleteBackgroundImage()
            }
            else -> {
                // Any background other than custom or colour is treated as a texture, and its
                // image is shown in the list row.
                this?.setIcon(R.drawable.radio_unchecked)
                bgList?.setIcon(R.drawable.radio_checked)
                bgCustom?.setIcon(R.drawable.radio_unchecked)
                bgTint?.isEnabled = true

                // Remove images
                (bgCustom as PreferenceIcon?)?.clear()

                // Set image
                (bgList as PreferenceListIcon?)?.setImageResource(background)

                fragment.preferenceManager.sharedPreferences?.edit {
                    remove(getString(R.string.pref_bg_color))
                }

                // Delete stored image
                deleteBackgroundImage()
            }
        }
    }
}
