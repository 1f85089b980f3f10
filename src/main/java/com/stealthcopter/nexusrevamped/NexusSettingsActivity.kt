/*
 * Hosts the settings screens by swapping fragments into the content pane, and keeps the action bar
 * title in step with the screen being shown. onCreate counts the launch, shows the main fragment
 * on a fresh start, and may offer an upgrade or rating bottom sheet. A sub-screen opened from a
 * preference carries its title in its arguments under "title". setActionBarTitle reads that title
 * back after navigation, back-stack changes and recreation. An image picked for the background is
 * copied into storage and its path saved.
 */
package com.stealthcopter.nexusrevamped

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.core.view.WindowCompat
import androidx.fragment.app.Fragment
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.stealthcopter.nexusrevamped.databinding.SettingsHolderBinding
import com.stealthcopter.nexusrevamped.preferences.fragments.SettingsMain
import com.stealthcopter.nexusrevamped.settings.Settings
import com.stealthcopter.nexusrevamped.wallpaper.BitmapHelper
import com.stealthcopter.nexusrevampedpro.R

class NexusSettingsActivity : AppCompatActivity(),
    PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    private val settings = Settings()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With this set to true, content is laid out inside the system bars rather than drawn
        // behind them.
        WindowCompat.setDecorFitsSystemWindows(window, true)

        // Create main preferences fragment
        val settingsMainFragment = SettingsMain()

        // Runs on every onCreate, including recreation after a configuration change, so each
        // recreation also counts as a launch.
        settings.incrementLaunchCounter()
        title = settings.appTitle

        // Inflate settings holder layout and show main preferences fragment
        val binding = SettingsHolderBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // add back button to the action bar
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // Load initial fragment; a recreated activity keeps its restored screens and their title.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(
                R.id.content_pane,
                settingsMainFragment
            ).commit()
        } else {
            setActionBarTitle(supportFragmentManager.findFragmentById(R.id.content_pane))
        }

        // Fires on pops as well as pushes, so pressing back restores the previous screen's title.
        supportFragmentManager.addOnBackStackChangedListener {
            setActionBarTitle(supportFragmentManager.findFragmentById(R.id.content_pane))
        }

        if (settings.shouldShowUpgradeDialog()) {
            upgradeDialog()
        }
    }

    private fun setActionBarTitle(currentFragment: Fragment?) {
        val title = currentFragment?.arguments?.getString("title")
        // An empty or absent title falls back to settings.appTitle. The main fragment is created
        // without arguments, so it always shows the app title.
        supportActionBar?.title = if (title.isNullOrEmpty()) settings.appTitle else title
    }

    override fun onPreferenceStartFragment(caller: PreferenceFragmentCompat, pref: Preference): Boolean {
        // Instantiate the new Fragment
        val args = pref.extras
        // The title goes into the preference's extras, which become the new fragment's arguments.
        // That way it survives recreation and setActionBarTitle finds it again.
        if (pref.title != null) {
            args.putString("title", pref.title.toString())
        }
        // Requires pref.fragment to name a fragment class, and the !! throws if it is null.
        val fragment = supportFragmentManager.fragmentFactory.instantiate(
            classLoader,
            pref.fragment!!
        )
        fragment.arguments = args

        // The title is set at once so it changes with the slide animation. The back-stack listener
        // sets it again after the commit.
        setActionBarTitle(fragment)

        // Replace the existing Fragment with the new Fragment
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(
                R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right
            )
            .replace(
                R.id.content_pane,
                fragment
            )
            .addToBackStack(null)
            .commit()
        // The four animations cover entering, exiting, pop-entering and pop-exiting, so back
        // slides the other way. Returning true tells the preference fragment that navigation was
        // handled.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The Up arrow acts like Back, popping one settings screen or finishing the activity
            // from the main one.
            onBackPressedDispatcher.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }


    /**
     * The pro version gets a rating prompt with a single Rate button. Other versions get an
     * upgrade prompt with Upgrade, Rate and Later buttons. Passing false for showDontShow leaves
     * out the opt-out checkbox.
     */
    internal fun upgradeDialog(showDontShow: Boolean = true) {
        val message = getString(
            if (settings.isProVersion) R.string.dialog_rate else R.string.settings_upgrade,
            Const.getAppStoreName()
        )

        val messageTail = getString(
            if (settings.isProVersion) R.string.dialog_upgrade_pro else R.string.dialog_upgrade,
            Const.getAppStoreName()
        )

        // BottomDialog takes the title before the message, so message becomes the bold title line
        // and messageTail the body.
        val dialog = BottomDialog(this, message, messageTail)

        if (showDontShow) {
            val dontShowAgain = getString(R.string.dontshowagain)
            // Each toggle writes "dontshowupgradeagain" immediately, so the choice is kept even if
            // the sheet is swiped away.
            dialog.addCheckboxSetting(dontShowAgain, false) { value ->
                settings.prefs.edit().putBoolean("dontshowupgradeagain", value).apply()
            }
        }

        if (!settings.isProVersion) {
            val upgrade = getString(R.string.upgrade)
            // Upgrade and rate pass shouldDismiss = false, so the dialog stays open after opening
            // the store; later closes it.
            dialog.setPositive(upgrade, false) {
                launchAppStore(this@NexusSettingsActivity, Const.PACKAGE_ID_PRO)
            }

            val rate = getString(R.string.dialog_rate)
            dialog.setNeutral(rate, false) {
                launchAppStore(
                    this@NexusSettingsActivity, packageName
                )
            }

            val later = getString(R.string.later)
            dialog.setNegative(later, true) { }
        } else {
            val rate = getString(R.string.dialog_rate)
            dialog.setPositive(rate, false) {
                launchAppStore(this@NexusSettingsActivity, packageName)
            }
        }

        dialog.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, result: Intent?) {
        super.onActivityResult(requestCode, resultCode, result)

        // Only a successful result for the image-selection request code is handled. A cancelled
        // pick leaves the stored background path unchanged.
        if (requestCode == Const.ACTION_SELECT_IMAGE && resultCode == RESULT_OK) {

            val imagePath = BitmapHelper.copyImageToStorage(this, result)
            settings.setBackgroundImagePath(imagePath)
        }
    }
}
