/*
 * Drives the settings activity under Robolectric the way a user would: it clicks preferences,
 * dialogs, seek bars and the Up button, then checks the shared preferences file, files on disk and
 * the action bar. Each test first writes the preferences it needs and only then calls launch,
 * because the activity reads them when it is built. Helpers such as open, chooseFromList,
 * chooseColor and drag all act on whatever fragment current returns, so they work only after
 * launch and only on the screen last opened. Each helper ends by idling the main looper, so posted
 * fragment transactions and preference listeners have run before the test asserts.
 */
package com.stealthcopter.nexusrevamped

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.SeekBar
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceGroupAdapter
import androidx.preference.SeekBarPreference
import androidx.test.core.app.ApplicationProvider
import org.robolectric.RobolectricTestRunner
import com.google.android.material.checkbox.MaterialCheckBox
import com.stealthcopter.nexusrevamped.preferences.fragments.*
import com.stealthcopter.nexusrevamped.settings.Settings.Companion.Background
import com.stealthcopter.nexusrevamped.settings.Settings.Companion.Foreground
import com.stealthcopter.nexusrevampedpro.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import android.app.AlertDialog as PlatformAlertDialog

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * The application context; its preferences file is the one the app code writes, so tests seed
     * and read settings through it directly.
     */
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val prefs = ctx.getSharedPreferences("NexusRevampedSettings", Context.MODE_PRIVATE)
    /**
     * One day in milliseconds, used to backdate the first-launch and last-shown timestamps.
     */
    private val day = 24 * 60 * 60 * 1000L
    /**
     * Set by launch; the recreate, pause and resume calls in the tests act on this controller.
     */
    private lateinit var controller: ActivityController<NexusSettingsActivity>
    private val activity get() = controller.get()

    private fun launch(): NexusSettingsActivity {
        // setup runs create, start, resume and the first layout, so the first fragment is attached
        // before the looper is idled.
        controller = Robolectric.buildActivity(NexusSettingsActivity::class.java).setup()
        ShadowLooper.idleMainLooper()
        return activity
    }

    /**
     * The settings screens swap fragments in R.id.content_pane, so the fragment found there is the
     * screen on show; the safe cast gives null for any other fragment type, and error turns that
     * into a failure.
     */
    private fun current() = activity.supportFragmentManager.findFragmentById(R.id.content_pane) as PreferenceFragmentCompat?
        ?: error("no fragment")

    /**
     * Flattens the tree depth first, listing each group before its children, so preferences inside
     * categories can be found by title.
     */
    private fun PreferenceGroup.all(): List<Preference> =
        (0 until preferenceCount).map { getPreference(it) }.flatMap { if (it is PreferenceGroup) listOf(it) + it.all() else listOf(it) }

    /**
     * Matches the title against the resource string; first throws if no preference on the current
     * screen carries it.
     */
    private fun pref(title: Int) = current().preferenceScreen.all().first { it.title == ctx.getString(title) }
    /**
     * Throws on a key that the current screen does not hold, so a test acting on the wrong screen
     * fails at once.
     */
    private fun <T : Preference> key(key: String): T = current().findPreference(key)!!

    /** Opens the sub-screen behind the preference titled [title]; checks the class and action bar title. */
    private fun open(title: Int, cls: Class<*>) {
        // The click starts a fragment transaction; idling lets it commit before the pane and title
        // are checked.
        pref(title).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(cls, activity.supportFragmentManager.findFragmentById(R.id.content_pane)!!.javaClass)
        assertEquals(ctx.getString(title), activity.supportActionBar!!.title)
    }

    /**
     * Sends the Up (home) menu item straight to the activity, then checks the title of the screen
     * it returns to.
     */
    private fun up(expectedTitle: String) {
        activity.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        ShadowLooper.idleMainLooper()
        assertEquals(expectedTitle, activity.supportActionBar!!.title)
    }

    /**
     * Radio state is read from the icon's resource id through the Robolectric drawable shadow; a
     * preference with any other icon fails rather than counting as unchecked.
     */
    private fun Preference.checked(): Boolean = when (shadowOf(icon).createdFromResId) {
        R.drawable.radio_checked -> true
        R.drawable.radio_unchecked -> false
        else -> error("no radio icon on $key")
    }

    /** Picks [value] in a PreferenceListIcon's preview dialog. */
    private fun chooseFromList(key: String, value: String) {
        val p = key<androidx.preference.ListPreference>(key)
        p.performClick()
        // The click shows the entries in an appcompat AlertDialog, which is the latest dialog
        // shown.
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // The position comes from the entry values, so value must be one of them; indexOf gives -1
        // otherwise.
        val pos = p.entryValues.indexOf(value)
        // performItemClick needs a row view, so one is built from the adapter for that position,
        // as a real tap would supply.
        list.performItemClick(list.adapter.getView(pos, null, list), pos, pos.toLong())
        ShadowLooper.idleMainLooper()
    }

    /**
     * Lists v and every descendant depth first.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /** Sets a colour through the colour preference's dialog. */
    private fun chooseColor(pref: Preference, color: String) {
        pref.performClick()
        // The colour dialog is a platform AlertDialog rather than the appcompat one, hence the
        // aliased import.
        val dialog = ShadowDialog.getLatestDialog() as PlatformAlertDialog
        // The first EditText in the dialog's view tree takes the typed colour string.
        val edit = views(dialog.window!!.decorView).filterIsInstance<EditText>().first()
        edit.setText(color)
        // Pressing the positive button is what commits the colour; setText alone stores nothing.
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    /** Drags a SeekBarPreference's bar to [value] and lets go, as a user would. */
    private fun drag(key: String, value: Int) {
        val p = key<SeekBarPreference>(key)
        val fragment = current()
        // The RecyclerView binds rows only when they are on screen, so scrolling first makes sure
        // the bar's view holder exists.
        fragment.scrollToPreference(p)
        ShadowLooper.idleMainLooper()
        // Converts the preference to its adapter position so the bound row can be reached.
        val pos = (fragment.listView.adapter as PreferenceGroupAdapter).getPreferenceAdapterPosition(p)
        val bar = fragment.listView.findViewHolderForAdapterPosition(pos)!!.itemView
            .findViewById<SeekBar>(androidx.preference.R.id.seekbar)
        // The SeekBar's progress counts from the preference's minimum, so a value of 70 with a
        // minimum of 10 sets progress 60.
        bar.progress = value - p.min
        // The preference saves on release, so calling the listener's stop-tracking method stands
        // in for lifting the finger.
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun settingsNavigationOpensEverySubScreenAndUpReturns() {
        // The main screen shows the app name; each top-level screen in the list is opened and left
        // with Up, which must bring that name back.
        launch()
        val app = ctx.getString(R.string.app_name)
        assertEquals(app, activity.supportActionBar!!.title)
        listOf(
            R.string.settings_title_presets to PresetFragment::class.java,
            R.string.settings_title_background to SettingsBackgroundFragment::class.java,
            R.string.settings_title_physics to SettingsPhysicsFragment::class.java,
            R.string.settings_title_performance to SettingsPerformanceFragment::class.java,
            R.string.settings_title_about to SettingsAboutFragment::class.java,
        ).forEach { (title, cls) -> open(title, cls); up(app) }

        // Particles and Reaction hold nested screens, so these go two deep and come back one level
        // at a time.
        open(R.string.settings_title_particles, SettingsParticlesFragment::class.java)
        open(R.string.settings_fg_custom, SettingsParticlesCustomFragment::class.java)
        // Turning the device keeps the open screen, its title and the way back.
        controller.recreate()
        // Idling after recreate lets the restored fragment and action bar title settle before they
        // are checked.
        ShadowLooper.idleMainLooper()
        assertTrue(current() is SettingsParticlesCustomFragment)
        assertEquals(ctx.getString(R.string.settings_fg_custom), activity.supportActionBar!!.title)
        up(ctx.getString(R.string.settings_title_particles))
        open(R.string.settings_particle_appearance, ParticleAppearanceFragment::class.java)
        up(ctx.getString(R.string.settings_title_particles))
        up(app)

        open(R.string.settings_title_reaction, SettingsReactionFragment::class.java)
        open(R.string.settings_reaction_battery, SettingsReactionBatteryFragment::class.java)
        up(ctx.getString(R.string.settings_title_reaction))
        open(R.string.settings_reaction_touch, SettingsReactionTouchFragment::class.java)
        up(ctx.getString(R.string.settings_title_reaction))
        up(app)
        // After the last Up the pane holds SettingsMain again.
        assertTrue(current() is SettingsMain)
        // Up on the main screen leaves the activity.
        activity.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        // Up on the main screen finishes the activity instead of popping a fragment.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun settingsResetAsksThenClearsSettingsThemesAndImages() {
        // The three keys cover a string setting, an int setting and the upgrade-dialog flag that a
        // reset must keep.
        prefs.edit().putString("Setting_BG", "5").putInt("fps", 45).putBoolean("dontshowupgradeagain", true).commit()
        // One theme file and two background images in filesDir, each expected to be deleted by a
        // confirmed reset.
        val files = listOf("theme_12.json", "background.image", "background_12.image").map { File(ctx.filesDir, it) }
        files.forEach { it.writeText("x") }
        launch()

        // Cancelling comes first: the negative button must leave every setting, every file and the
        // activity as they were.
        key<Preference>("Settings_Reset").performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(Dialog.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("5", prefs.getString("Setting_BG", null))
        assertTrue(files.all { it.exists() } && !activity.isFinishing)

        // Confirming with the positive button clears the settings, deletes the files and finishes
        // the activity.
        key<Preference>("Settings_Reset").performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertFalse(prefs.contains("Setting_BG") || prefs.contains("fps"))
        // Launch and dialog state survive a reset.
        assertTrue(prefs.getBoolean("dontshowupgradeagain", false))
        assertTrue(files.none { it.exists() })
        assertTrue(activity.isFinishing)
    }

    /** Launches the activity; returns the upgrade/rate dialog if this launch showed one. */
    private fun launchForUpgradeDialog(): BottomDialog? {
        // The dialog shown before launching is remembered, so one left over from an earlier launch
        // in the same test is not mistaken for a new one.
        val before = ShadowDialog.getLatestDialog()
        launch()
        // Only a BottomDialog that is new and still showing counts; anything else gives null.
        return (ShadowDialog.getLatestDialog() as? BottomDialog)?.takeIf { it !== before && it.isShowing }
    }

    @Test
    fun settingsUpgradeDialogNeedsSevenLaunchesThreeDaysAndOneDaySnooze() {
        // A single now is used throughout, so each backdated timestamp is a whole number of days
        // before the test ran.
        val now = System.currentTimeMillis()
        // A launch_count of 5 makes the next launch the sixth; each launch adds one, as the
        // comments on the asserts count.
        prefs.edit().putLong("launch_count", 5).putLong("date_firstlaunch", now - 4 * day).commit()
        assertNull(launchForUpgradeDialog()) // 6th launch
        // The seventh launch reaches the count, but a first launch only two days back is under the
        // three days needed.
        prefs.edit().putLong("date_firstlaunch", now - 2 * day).commit()
        assertNull(launchForUpgradeDialog()) // 7th launch, but only 2 days in
        // At the eighth launch with four days elapsed, both conditions hold and the dialog
        // appears.
        prefs.edit().putLong("date_firstlaunch", now - 4 * day).commit()
        val dialog = launchForUpgradeDialog()!! // 8th launch, 4 days in
        val store = ctx.getString(R.string.app_store_google)
        assertEquals(ctx.getString(R.string.dialog_rate), dialog.binding.title.text)
        assertEquals(ctx.getString(R.string.dialog_upgrade_pro, store), dialog.binding.message.text)
        assertEquals(ctx.getString(R.string.dialog_rate), dialog.binding.btnPositive.text)
        // Showing the dialog just now set date_lastshown, so an immediate ninth launch falls
        // inside the one-day snooze.
        assertNull(launchForUpgradeDialog()) // shown less than a day ago

        // Backdating date_lastshown by two days ends the snooze, so the next launch shows the
        // dialog again.
        prefs.edit().putLong("date_lastshown", now - 2 * day).commit()
        val again = launchForUpgradeDialog()!!
        (again.binding.settingsHolder.getChildAt(0) as MaterialCheckBox).performClick()
        // Ticking the checkbox in the dialog's settings holder stores dontshowupgradeagain.
        assertTrue(prefs.getBoolean("dontshowupgradeagain", false))
        // The snooze is over again, yet the stored flag keeps the dialog hidden.
        prefs.edit().putLong("date_lastshown", now - 2 * day).commit()
        assertNull(launchForUpgradeDialog())
    }

    @Test
    fun settingsBackgroundTextureColourAndPickedImageSetSettingBg() {
        // A stored id that is no number falls back to the default texture.
        prefs.edit().putString("Setting_BG", "grid").commit()
        launch()
        open(R.string.settings_title_background, SettingsBackgroundFragment::class.java)
        // The colour preference's key is a string resource, looked up through ctx like the key the
        // app stores.
        val colour = key<Preference>(ctx.getString(R.string.pref_bg_color))
        val list = key<Preference>("Setting_BG")
        val custom = key<Preference>("Settings_CustomBG")
        fun radios() = listOf(colour.checked(), list.checked(), custom.checked())
        // The unreadable stored id leaves the list (texture) radio checked, not the colour or
        // custom ones.
        assertEquals(listOf(false, true, false), radios())

        // Choosing a colour stores it, switches Setting_BG to BG_COLOR and moves the checked radio
        // to the colour row.
        chooseColor(colour, "#FF123456")
        assertEquals(0xFF123456.toInt(), prefs.getInt(ctx.getString(R.string.pref_bg_color), 0))
        assertEquals(Background.BG_COLOR.toString(), prefs.getString("Setting_BG", null))
        assertEquals(listOf(true, false, false), radios())

        // Choosing the grid texture stores its id, which the test expects to be "5", and removes
        // the stored colour key.
        chooseFromList("Setting_BG", Background.BG_GRID.toString())
        assertEquals("5", prefs.getString("Setting_BG", null))
        assertFalse(prefs.contains(ctx.getString(R.string.pref_bg_color)))
        assertEquals(listOf(false, true, false), radios())

        // Picking an image: the picker's content Uri comes back through onActivityResult.
        custom.performClick()
        // Clicking the custom row starts the document picker for a result rather than a plain
        // activity.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        val uri = Uri.parse("content://media/picked/1")
        // Real PNG bytes from the app's resources are served for the Uri, so the stored copy can
        // be compared byte for byte.
        val png = File("src/main/res/drawable-nodpi/ic_app_store.png").readBytes()
        shadowOf(ctx.contentResolver).registerInputStream(uri, png.inputStream())
        // Pausing before the result arrives and resuming after it follows the order in which a
        // returning picker hands back its result.
        controller.pause()
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        controller.resume()
        ShadowLooper.idleMainLooper()
        // The stored value is the path of a file the app wrote, not the content Uri, and the
        // asserts below place it at filesDir/background.image.
        val stored = File(prefs.getString("Setting_Background_URI", null)!!)
        assertEquals(Background.BG_CUSTOM.toString(), prefs.getString("Setting_BG", null))
        assertArrayEquals(png, stored.readBytes())
        assertEquals(File(ctx.filesDir, "background.image"), stored)
        assertEquals(listOf(false, false, true), radios())
    }

    @Test
    fun settingsParticlesColoursCustomCountAndOrderedSpeeds() {
        // Two speeds (SpeedSingle false) running from 10 to 50 and three custom colours are set
        // before launch, so the particle screens start from them.
        prefs.edit().putBoolean("Setting_SpeedSingle", false).putInt("Setting_SpeedMin", 10)
            .putInt("Setting_SpeedMax", 50).putString("Setting_Custom_Particles_No", "3").commit()
        launch()
        open(R.string.settings_title_particles, SettingsParticlesFragment::class.java)
        val single = key<Preference>("Setting_FG")
        val multi = key<Preference>("Setting_FG_MULTI")
        // A single-colour pick stores its id as Setting_FG, "3" for red, and checks the single
        // row's radio.
        chooseFromList("Setting_FG", Foreground.FG_RED.toString())
        assertEquals("3", prefs.getString("Setting_FG", null))
        assertTrue(single.checked() && !multi.checked())
        // The multi-colour list shares Setting_FG with the single list, so the stored id becomes
        // "18" and the radios swap.
        chooseFromList("Setting_FG_MULTI", Foreground.FG_RAINBOW.toString())
        assertEquals("18", prefs.getString("Setting_FG", null))
        assertTrue(!single.checked() && multi.checked())

        // Dragging min above max swaps them; so does dragging max below min.
        fun speeds() = prefs.getInt("Setting_SpeedMin", 0) to prefs.getInt("Setting_SpeedMax", 0)
        // Starting from min 10 and max 50, dragging min to 70 stores min 50 and max 70.
        drag("Setting_SpeedMin", 70)
        assertEquals(50 to 70, speeds())
        // Now at min 50 and max 70, dragging max to 5 stores min 5 and max 50.
        drag("Setting_SpeedMax", 5)
        assertEquals(5 to 50, speeds())

        open(R.string.settings_fg_custom, SettingsParticlesCustomFragment::class.java)
        // Eight colour preferences exist, but only as many as Setting_Custom_Particles_No are
        // shown, three here.
        val colours = (1..8).map { key<Preference>("particle_color$it") }
        assertEquals(3, colours.count { it.isVisible })
        // Setting the first custom colour stores it and switches Setting_FG to the custom
        // foreground.
        chooseColor(colours[0], "#FF00AA00")
        assertEquals(0xFF00AA00.toInt(), prefs.getInt("particle_color1", 0))
        assertEquals(Foreground.FG_CUSTOM.toString(), prefs.getString("Setting_FG", null))

        // Setting_FG is put back to a preset so the effect of changing the count on it can be
        // seen.
        prefs.edit().putString("Setting_FG", "3").commit()
        // Dragging the count slider to 6 shows six colour rows, stores "6" as a string and sets
        // Setting_FG to "-1".
        drag("Slider_Num_Particles", 6)
        assertEquals(6, colours.count { it.isVisible })
        assertEquals("6", prefs.getString("Setting_Custom_Particles_No", null))
        assertEquals("-1", prefs.getString("Setting_FG", null))
    }

    @Test
    fun settingsBatteryColoursShowOnlyWithReactionBattCol() {
        launch()
        open(R.string.settings_title_reaction, SettingsReactionFragment::class.java)
        open(R.string.settings_reaction_battery, SettingsReactionBatteryFragment::class.java)
        // Both battery colour rows start hidden while Reaction_Batt_Col is off by default.
        val cols = listOf(key<Preference>("Setting_ParticleColMax"), key<Preference>("Setting_ParticleColMin"))
        assertTrue(cols.none { it.isVisible })
        // Each click toggles the switch and its stored value, and the rows' visibility follows it.
        key<Preference>("Reaction_Batt_Col").performClick()
        assertTrue(prefs.getBoolean("Reaction_Batt_Col", false))
        assertTrue(cols.all { it.isVisible })
        key<Preference>("Reaction_Batt_Col").performClick()
        assertTrue(cols.none { it.isVisible })
    }

    @Test
    fun settingsPerformanceShowsFpsLimit() {
        launch()
        open(R.string.settings_title_performance, SettingsPerformanceFragment::class.java)
        // Defaults are a limit of 120 and a value of 25; the summary appends the refresh rate,
        // which is 60 on the test display.
        val fps = key<SeekBarPreference>("fps")
        assertEquals(120, fps.max)
        assertEquals(25, fps.value)
        assertEquals(
            ctx.getString(R.string.setting_fps_summary) + ". " + ctx.getString(R.string.refresh_rate_device, 60),
            fps.summary
        )
    }

    @Test
    fun settingsAboutVersionAndEmailWithoutMailApp() {
        launch()
        open(R.string.settings_title_about, SettingsAboutFragment::class.java)
        // The Pro build shows its version in the title and hides the licence row.
        assertEquals("Version: 2.1.0 Pro", key<Preference>("VERSION").title)
        assertFalse(key<Preference>("LICENCE").isVisible)
        // With checkActivities on, starting an activity that nothing resolves throws
        // ActivityNotFoundException, as on a device without a mail app.
        shadowOf(activity.application).checkActivities(true)
        key<Preference>("EMAIL").performClick()
        // The email click must end in this toast rather than a crash.
        assertEquals("No email app found.", ShadowToast.getTextOfLatestToast())
    }
}
