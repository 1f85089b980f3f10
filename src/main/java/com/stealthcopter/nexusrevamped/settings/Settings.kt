/*
 * Wraps one private SharedPreferences file and turns its stored strings and ints into typed theme
 * settings. Background and foreground choices are stored as numeric id strings under Setting_BG
 * and Setting_FG. The getters parse those strings and map them through the nested enums' fromId,
 * which fall back to BG_NEXUS and FG_NEXUS. applyPreset and setBackgroundImagePath write the same
 * ids, so writers and readers must agree on the enum ids. shouldShowUpgradeDialog reads the
 * launch_count and date_firstlaunch values that incrementLaunchCounter writes.
 */
package com.stealthcopter.nexusrevamped.settings

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color

import com.stealthcopter.nexusrevamped.App
import com.stealthcopter.nexusrevamped.Const
import com.stealthcopter.nexusrevampedpro.R

import timber.log.Timber

class Settings {

    /**
     * Taken from App.get() when the instance is built, so constructing Settings needs App.get() to
     * be usable already.
     */
    private val context: Context = App.get().applicationContext

    /**
     * Opened once per instance in MODE_PRIVATE. Every read and write in this class goes through
     * this object, whether it is reached as preferences or through the prefs getter.
     */
    private val preferences: SharedPreferences = context.getSharedPreferences(Const.SHARED_PREFS_NAME, Context.MODE_PRIVATE)

    val prefs: SharedPreferences
        get() = preferences

    /**
     * Runs clearSettings on the preferences first, then deleteAllThemes, then deleteAllImages.
     * Nothing here catches an exception, so a throw in one step skips the steps after it.
     */
    fun clearAllSettingsAndFiles() {
        clearSettings(prefs)
        deleteAllThemes()
        deleteAllImages()
    }

    /**
     * Runs clearSettings first, then writes only the chosen preset's keys through one editor,
     * committed by the single apply at the end. Ids are stored as strings to match what the
     * getters parse: NEXUS_REVAMPED stores Setting_FG "8", which foreground maps to FG_REVAMPED.
     */
    fun applyPreset(preset: PresetTheme) {
        clearSettings(prefs)
        val mEdit = prefs.edit()
        when (preset) {
            PresetTheme.NEXUS_ORIGINAL -> {
                mEdit.putString("Setting_BG", "0")
                mEdit.putString("Setting_FG", "0")
            }

            PresetTheme.NEXUS_REVAMPED -> {
                mEdit.putString("Setting_BG", "0")
                mEdit.putString("Setting_FG", "8")
            }

            PresetTheme.NEXUS_S -> {
                mEdit.putString("Setting_BG", "0")
                mEdit.putString("Setting_FG", "0")
                mEdit.putInt("Setting_Part_Scale", 80)
            }

            PresetTheme.GRID_GREEN -> {
                mEdit.putString("Setting_BG", "5")
                mEdit.putString("Setting_FG", "2")
            }

            PresetTheme.GRID_BLUE -> {
                mEdit.putString("Setting_BG", "5")
                mEdit.putString("Setting_FG", "1")
            }

            PresetTheme.GRID_RED -> {
                mEdit.putString("Setting_BG", "5")
                mEdit.putString("Setting_FG", "3")
            }

            PresetTheme.MATRIX -> {
                mEdit.putString("Setting_Custom_Particles_No", "4")
                mEdit.putString("Setting_Direction", "6")
                // "-1" is the FG_CUSTOM id, so foreground resolves to FG_CUSTOM for this preset
                // and its colors come from getCustomColors instead of a fixed list.
                mEdit.putString("Setting_FG", "-1")
                mEdit.putString("Setting_BG", "5")
                mEdit.putInt("Setting_SpawnDensity", 100)
                mEdit.putInt("Setting_SpeedMax", 60)
                mEdit.putInt("Setting_SpeedMin", 20)
                mEdit.putInt("fps", 45)
                mEdit.putInt("Setting_Part_Scale", 80)
                mEdit.putInt("Setting_Tails", 55)
                mEdit.putInt("particle_color1", -0xf400e1)
                mEdit.putInt("particle_color2", -0x1)
                mEdit.putInt("particle_color3", -0xff68fe)
                mEdit.putInt("particle_color4", -0xffa6f7)
            }

            PresetTheme.PIXELS -> {
                mEdit.putString("Setting_BG", "1")
                mEdit.putString("Setting_FG", "17")
                mEdit.putInt("Setting_Tails", 0)
            }

            PresetTheme.RETRO_ARCADE -> {
                mEdit.putString("Setting_BG", "0")
                mEdit.putString("Setting_FG", "0")
                mEdit.putInt("Setting_Glow_Size", 0)
                mEdit.putInt("Setting_Saturation_Head", 0)
                mEdit.putInt("Setting_Saturation_Glow", 0)
                mEdit.putInt("Setting_Saturation_Tail", 255)
                mEdit.putInt("Setting_Tails", 70)

            }

        }
        // apply updates the in-memory preferences at once and writes to disk in the background.
        // Without it, none of the puts above take effect.
        mEdit.apply()
    }

    val background: Background
        get() {
            // A missing key gives "0" and an unparsable value gives null. fromId maps 0, null and
            // any id not in the enum (e.g. "3") to BG_NEXUS.
            val bgId = prefs.getString("Setting_BG", "0")?.toIntOrNull()
            return Background.fromId(bgId)
        }

    val foreground: Foreground
        get() {
            // Parsed the same way as background. "0", a missing key, a non-number and an unknown
            // id all end up as FG_NEXUS, while "-1" selects FG_CUSTOM.
            val fgId = prefs.getString("Setting_FG", "0")?.toIntOrNull()
            return Foreground.fromId(fgId)
        }

    val colorsFromForeground: List<Int>
        get() = getColorsFromForeground(foreground)


    /**
     * Only FG_CUSTOM is read from preferences. Every other entry returns its fixed, lazily parsed
     * colors list.
     */
    fun getColorsFromForeground(fg: Foreground): List<Int> {
        if (fg == Foreground.FG_CUSTOM)
            return getCustomColors()
        return fg.colors
    }

    // Custom colors are read from the particle color preferences
    private fun getCustomColors(): List<Int> {
        val defaultColors = Foreground.FG_NEXUS.colors
        // All eight slots are always read. Slots five to eight reuse the same FG_NEXUS defaults as
        // slots one to four, so defaultColors must hold at least four entries, as FG_NEXUS does.
        val colorValues = listOf(
            getInt(R.string.pref_particle_color1, defaultColors[0]),
            getInt(R.string.pref_particle_color2, defaultColors[1]),
            getInt(R.string.pref_particle_color3, defaultColors[2]),
            getInt(R.string.pref_particle_color4, defaultColors[3]),
            getInt(R.string.pref_particle_color5, defaultColors[0]),
            getInt(R.string.pref_particle_color6, defaultColors[1]),
            getInt(R.string.pref_particle_color7, defaultColors[2]),
            getInt(R.string.pref_particle_color8, defaultColors[3])
        )
        // The count falls back to 4 when it is missing or not a number. take keeps the first n
        // slots: "6" gives six colors and any n above 8 gives all eight. 0 gives an empty list,
        // and a negative n makes take throw IllegalArgumentException.
        val noColors = getString(R.string.prefs_custom_particles_no, "4")?.toIntOrNull() ?: 4
        return colorValues.take(noColors)
    }

    fun incrementLaunchCounter() {
        // A missing counter reads as 0, so the first call stores 1.
        val launchCount = prefs.getLong("launch_count", 0) + 1L
        prefs.edit().putLong("launch_count", launchCount).apply()

        // Stamps the first-launch time only on the first counted launch and only if no time is
        // stored yet, so later calls never move it.
        if (launchCount <= 1 && prefs.getLong("date_firstlaunch", 0) == 0L) {
            prefs.edit().putLong("date_firstlaunch", System.currentTimeMillis()).apply()
        }
    }

    val appTitle: String
        get() = context.getString(R.string.app_name)

    /**
     * Returns true at most once per day. A true result also stores the current time as
     * date_lastshown, so a second call within SNOOZE_1_DAY_MILLIS fails the third check.
     */
    fun shouldShowUpgradeDialog(): Boolean {
        val PREF_KEY_LAUNCH_COUNT = "launch_count"
        val PREF_KEY_DONT_SHOW = "dontshowupgradeagain"
        val PREF_KEY_FIRST_LAUNCH_MILLIS = "date_firstlaunch"
        val PREF_KEY_SHOWN_MILLIS = "date_lastshown"
        val MIN_LAUNCH_COUNT: Long = 7

        // The dontshowupgradeagain flag overrides every other check and writes nothing.
        val dontshow = prefs.getBoolean(PREF_KEY_DONT_SHOW, false)
        if (dontshow) {
            return false
        } else {

            val launchCount = prefs.getLong(PREF_KEY_LAUNCH_COUNT, 0)
            val firstLaunchTimeMillis = prefs.getLong(PREF_KEY_FIRST_LAUNCH_MILLIS, 0)
            val lastDialogShownMillis = prefs.getLong(PREF_KEY_SHOWN_MILLIS, 0)
            val currentTimeMillis = System.currentTimeMillis()

            // All three conditions must hold. With launch_count 7, date_firstlaunch three days ago
            // and date_lastshown unset (0), every check passes. With launch_count 6 the result is
            // false and nothing is written. A date_firstlaunch of 0 lets the time check pass for
            // any current clock.
            if (launchCount >= MIN_LAUNCH_COUNT && currentTimeMillis >= firstLaunchTimeMillis + MIN_TIME_SHOW_UPGRADE_DIALOG_MILLIS && currentTimeMillis >= lastDialogShownMillis + SNOOZE_1_DAY_MILLIS) {
                // set last shown to now
                prefs.edit().putLong(PREF_KEY_SHOWN_MILLIS, currentTimeMillis).apply()
                return true
            }
        }
        return false
    }


    fun migratePreference() {
        // A missing preference_version reads as 0, so preferences that never stored one are
        // migrated too.
        val preferenceVersion = prefs.getInt("preference_version", 0)
        Timber.w("Preference version $preferenceVersion")

        // Migrate preferences saved before version 3
        if (preferenceVersion < 3) {
            migrate2point0UpgradePreferences(prefs)
        }
    }

    /**
     * A null or empty path leaves every key unchanged. Otherwise Setting_BG gets BG_CUSTOM's
     * toString, its id "-1", so background reads back BG_CUSTOM. The path is stored beside it in
     * the same apply.
     */
    fun setBackgroundImagePath(path: String?) {
        if (!path.isNullOrEmpty()) {
            val editor: SharedPreferences.Editor = preferences.edit()
            editor.putString("Setting_BG", Background.BG_CUSTOM.toString())
            editor.putString("Setting_Background_URI", path)
            editor.apply()
        }
    }



    /**
     * Each helper turns a string resource into the preference key, so the resource text must equal
     * the key the value was stored under. A value of another type under that key makes
     * SharedPreferences throw ClassCastException.
     */
    fun getInt(resId: Int, defaultValue: Int): Int {
        return preferences.getInt(context.getString(resId), defaultValue)
    }
    fun getBool(resId: Int, defaultValue: Boolean): Boolean {
        return preferences.getBoolean(context.getString(resId), defaultValue)
    }
    fun getString(resId: Int,defaultValue: String): String? {
        return preferences.getString(context.getString(resId), defaultValue)
    }

    val isProVersion: Boolean
        get() = true

    companion object {


        // 3 days is 259,200,000 ms, which fits in an Int and is widened when added to the Long
        // timestamps in shouldShowUpgradeDialog.
        const val MIN_TIME_SHOW_UPGRADE_DIALOG_MILLIS = 3 * 24 * 60 * 60 * 1000 // 3 days
        /**
         * 86,400,000 ms, compared with date_lastshown in shouldShowUpgradeDialog.
         */
        const val SNOOZE_1_DAY_MILLIS = 24 * 60 * 60 * 1000 // 1 day

        /**
         * id is the value stored as a string in Setting_BG, and toString returns it. Ids are
         * unique but not contiguous, so lookups go through fromId rather than ordinal. BG_COLOR
         * and BG_CUSTOM both use R.string.custom as their title.
         */
        enum class Background(val id: Int, val type: BackgroundType, val title: Int) {

            BG_COLOR(-2, BackgroundType.COLOR, R.string.custom),
            BG_CUSTOM(-1, BackgroundType.CUSTOM, R.string.custom),
            BG_NEXUS(0, BackgroundType.TEXTURE, R.string.bg_nexus),
            BG_NEXUS_DARK(1, BackgroundType.TEXTURE, R.string.bg_nexus_dark),
            BG_NEXUS_WHITE(2, BackgroundType.TEXTURE, R.string.bg_nexus_white),
            BG_GRID(5, BackgroundType.TEXTURE, R.string.bg_grid),
            BG_HONEYCOMB(6, BackgroundType.TEXTURE, R.string.bg_honeycomb),
            BG_CARBON_FIBRE(7, BackgroundType.TEXTURE, R.string.bg_carbon),
            BG_BRUSHED_METAL(8, BackgroundType.TEXTURE, R.string.bg_metal),
            BG_BOOT(9, BackgroundType.TEXTURE, R.string.bg_tread),
            BG_GOO(10, BackgroundType.TEXTURE, R.string.bg_stone),
            BG_CAMO(11, BackgroundType.TEXTURE, R.string.bg_camo),
            BG_GOO2(12, BackgroundType.TEXTURE, R.string.bg_goo),
            BG_SQUARES(15, BackgroundType.TEXTURE, R.string.bg_tiles);

            override fun toString(): String = id.toString()

            companion object {
                fun fromId(id: Int?): Background {
                    // A linear search. null, or an id with no entry, falls back to BG_NEXUS.
                    val bg = Background.entries.firstOrNull { it.id == id }
                    return bg ?: BG_NEXUS
                }
                // Rebuilt on each access in declaration order, leaving out BG_COLOR and BG_CUSTOM.
                val textures : List<Background>
                    get() {
                        return entries.filter { bg -> (bg.type == BackgroundType.TEXTURE) }
                    }
            }
        }

        enum class BackgroundType {
            COLOR, CUSTOM, TEXTURE
        }

        enum class ForegroundType {
            CUSTOM, SINGLE, MULTI
        }

        /**
         * Ids run from -1 to 41 with each used once, and Setting_FG stores the id as a string.
         * FG_PURPLE and FG_MAGENTA hold the same hex value.
         */
        enum class Foreground(
            val id: Int,
            val type: ForegroundType,
            val title: Int,
            // custom is -1 !
            private val colorHexList: List<String>
        ) {
            FG_CUSTOM(-1, ForegroundType.CUSTOM, R.string.custom, listOf()),
            FG_BLUE(1, ForegroundType.SINGLE, R.string.col_blue, listOf("#008AFF")),
            FG_GREEN(2, ForegroundType.SINGLE, R.string.col_green, listOf("#00FF00")),
            FG_RED(3, ForegroundType.SINGLE, R.string.col_red, listOf("#FF0000")),
            FG_YELLOW(4, ForegroundType.SINGLE, R.string.col_yellow, listOf("#FFFF00")),
            FG_ORANGE(16, ForegroundType.SINGLE, R.string.col_orange, listOf("#FF7E00")),
            FG_PINK(7, ForegroundType.SINGLE, R.string.col_pink, listOf("#FFB4FF")),
            FG_PURPLE(6, ForegroundType.SINGLE, R.string.col_purple, listOf("#FF00FF")),
            FG_CYAN(15, ForegroundType.SINGLE, R.string.col_cyan, listOf("#00BCD4")),
            FG_LIGHT_BLUE(32, ForegroundType.SINGLE, R.string.col_light_blue, listOf("#03A9F4")),
            FG_ROYAL_BLUE(9, ForegroundType.SINGLE, R.string.col_royal_blue, listOf("#000AFF")),
            FG_INDIGO(29, ForegroundType.SINGLE, R.string.col_indigo, listOf("#3F51B5")),
            FG_TEAL(10, ForegroundType.SINGLE, R.string.col_teal, listOf("#009688")),
            FG_TURQUOISE(23, ForegroundType.SINGLE, R.string.col_turquoise, listOf("#40E0D0")),
            FG_LIGHT_GREEN(30, ForegroundType.SINGLE, R.string.col_light_green, listOf("#8BC34A")),
            FG_LIME(20, ForegroundType.SINGLE, R.string.col_lime, listOf("#CDDC39")),
            FG_GOLD(21, ForegroundType.SINGLE, R.string.col_gold, listOf("#FFD700")),
            FG_AMBER(31, ForegroundType.SINGLE, R.string.col_amber, listOf("#FFC107")),
            FG_DEEP_ORANGE(22, ForegroundType.SINGLE, R.string.col_deep_orange, listOf("#FF5722")),
            FG_MAGENTA(24, ForegroundType.SINGLE, R.string.col_magenta, listOf("#FF00FF")),
            FG_DEEP_PURPLE(28, ForegroundType.SINGLE, R.string.col_deep_purple, listOf("#7C4DFF")),
            FG_NAVY(25, ForegroundType.SINGLE, R.string.col_navy, listOf("#000080")),
            FG_MAROON(26, ForegroundType.SINGLE, R.string.col_maroon, listOf("#800000")),
            FG_WHITE(5, ForegroundType.SINGLE, R.string.col_white, listOf("#FFFFFF")),
            FG_SILVER(27, ForegroundType.SINGLE, R.string.col_silver, listOf("#C0C0C0")),
            FG_BLACK(12, ForegroundType.SINGLE, R.string.col_black, listOf("#000000")),

            FG_NEXUS(0, ForegroundType.MULTI, R.string.bg_nexus, listOf("#00FF00", "#008AFF", "#FF0000", "#FFFF00")),
            FG_REVAMPED(8, ForegroundType.MULTI, R.string.part_revamped, listOf("#FFFFFF", "#FF0000", "#FF00FF", "#FFB4FF")),
            FG_REVIVED(11, ForegroundType.MULTI, R.string.part_revived, listOf("#00FFFF", "#FF6800", "#00FF27", "#E500FF")),
            FG_IRIDESCENCE(13, ForegroundType.MULTI, R.string.part_iridescence, listOf("#00E136", "#7B00DE", "#008080", "#FFFFFF")),
            FG_RAINBOW(18, ForegroundType.MULTI, R.string.part_rainbow, listOf("#FF0000", "#FF7E00", "#FFFF00", "#00FF00", "#008AFF", "#FF00FF")),
            FG_FIREWORKS(33, ForegroundType.MULTI, R.string.part_fireworks, listOf("#FF0000", "#FFD700", "#00FF00", "#00FFFF", "#FF00FF", "#FFFFFF")),
            FG_OCEAN(35, ForegroundType.MULTI, R.string.part_ocean, listOf("#006994", "#40E0D0", "#0077BE", "#1E90FF")),
            FG_SUNSET(36, ForegroundType.MULTI, R.string.part_sunset, listOf("#FF4500", "#FF6347", "#FFD700", "#FF69B4", "#9400D3")),
            FG_FOREST(37, ForegroundType.MULTI, R.string.part_forest, listOf("#228B22", "#006400", "#8B4513", "#556B2F")),
            FG_NEON(38, ForegroundType.MULTI, R.string.part_neon, listOf("#39FF14", "#FF073A", "#FF00FF", "#00FFFF", "#FFFF00")),
            FG_PURPLES(17, ForegroundType.MULTI, R.string.part_purples, listOf("#CC36FF", "#FF81D9", "#806CFF", "#EBD3FF")),
            FG_BLUES(39, ForegroundType.MULTI, R.string.part_blues, listOf("#0D47A1", "#1976D2", "#2196F3", "#64B5F6")),
            FG_GREENS(40, ForegroundType.MULTI, R.string.part_greens, listOf("#1B5E20", "#388E3C", "#4CAF50", "#81C784")),
            FG_REDS(41, ForegroundType.MULTI, R.string.part_reds, listOf("#B71C1C", "#D32F2F", "#F44336", "#EF9A9A")),
            FG_CANDY(19, ForegroundType.MULTI, R.string.part_candy, listOf("#FF69B4", "#ADD8E6", "#FFF44F", "#98FF98")),
            FG_FREEDOM(34, ForegroundType.MULTI, R.string.part_freedom, listOf("#f44336", "#FFFFFF", "#448aff")),
            FG_SEPIA_TONE(14, ForegroundType.MULTI, R.string.part_sepia, listOf("#DB9771", "#617337", "#430E00", "#FFFFB7"))
            ;

            override fun toString(): String = id.toString()
            /**
             * Parsed with Color.parseColor on first access and kept per entry afterwards.
             * FG_CUSTOM yields an empty list, which is why getColorsFromForeground reads custom
             * colors from preferences instead.
             */
            val colors: List<Int> by lazy {
                colorHexList.map { Color.parseColor(it) }
            }

            companion object {
                fun fromId(id: Int?): Foreground {
                    // null or an unknown id gives FG_NEXUS, the same entry that the foreground
                    // getter's "0" default selects.
                    val fg = Foreground.entries.firstOrNull { it.id == id }
                    return fg ?: FG_NEXUS
                }
                /**
                 * single and multi are filtered anew on each access, in declaration order. Neither
                 * includes FG_CUSTOM.
                 */
                val single : List<Foreground>
                    get() {
                        return entries.filter { fg -> (fg.type == ForegroundType.SINGLE) }
                    }
                val multi : List<Foreground>
                    get() {
                        return entries.filter { fg -> (fg.type == ForegroundType.MULTI) }
                    }
            }
        }

        /**
         * Each value maps to one branch of applyPreset's when, which lists the keys that preset
         * writes.
         */
        enum class PresetTheme {
            NEXUS_ORIGINAL,
            NEXUS_REVAMPED,
            NEXUS_S,
            GRID_BLUE,
            GRID_GREEN,
            GRID_RED,
            MATRIX,
            PIXELS,
            RETRO_ARCADE
        }
    }
}
