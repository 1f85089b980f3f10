/*
 * Saves, lists, renames, deletes and applies themes. A theme is a snapshot of the shared
 * preferences stored as JSON in theme_<id>.json in the app files directory, plus an optional copy
 * of the active background image kept as background_<id>.image. saveTheme copies the preferences
 * (minus ignoreForClear) and background.image into that id-keyed pair. activateTheme reverses
 * this: it clears the preferences, replaces the active background and writes the stored values
 * back. loadCustomThemes finds saved ids from file names and pairs each with its stored name,
 * while presets come from a fixed list.
 */
package com.stealthcopter.nexusrevamped.settings

import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.stealthcopter.nexusrevamped.App.Companion.get
import com.stealthcopter.nexusrevamped.settings.Settings.Companion.PresetTheme
import com.stealthcopter.nexusrevampedpro.R
import java.io.File
import java.io.InvalidClassException
import kotlin.math.abs
import kotlin.random.Random
import timber.log.Timber

/**
 * Keys that clearSettings keeps and saveTheme leaves out, so these counters and flags survive
 * theme switches.
 */
private val ignoreForClear = arrayOf(
    "date_firstlaunch",
    "date_lastshown",
    "launch_count",
    "tracking",
    "FirstRun",
    "preference_version",
    "shown_wallpaper_dialog",
    "dontshowupgradeagain",
)

fun clearSettings(preferences: SharedPreferences) {
    val edit = preferences.edit()
    val keys = preferences.all.keys
    for (key in keys) {
        if (!ignoreForClear.contains(key)) {
            edit.remove(key)
        }
    }
    edit.apply()
}

fun saveTheme(preferences: SharedPreferences, name: String) {
    // The "name" entry is added to this same map, so a preference whose key is "name" would be
    // replaced by the theme name.
    val all = preferences.all.filter { !ignoreForClear.contains(it.key) }.toMutableMap()

    all["name"] = name
    Timber.d("Save: map $all")

    // The id names both the JSON file and the image copy, and loadCustomThemes parses it back from
    // the file name.
    val id = abs(Random.nextLong())
    val json = Gson().toJson(all)
    getThemeFile(id).writeText(json)

    // Background image copy
    val backgroundImage = getBackgroundImage()
    if (backgroundImage.exists()) {
        // With overwrite set to false, copyTo throws if a background_<id>.image file already
        // exists.
        backgroundImage.copyTo(getBackgroundImage(id), false)
    }
}

fun getBackgroundImage(id: Long? = null): File {
    // A null id gives the active background file, and an id of 42 gives background_42.image.
    return File(get().filesDir, if (id == null) "background.image" else "background_$id.image")
}

fun deleteBackgroundImage() {
    val backgroundImage = getBackgroundImage()
    if (backgroundImage.exists()) {
        backgroundImage.delete()
    }
}

private fun getThemeFile(id: Long): File = File(get().filesDir, "theme_${id}.json")

fun loadThemeName(id: Long): String {
    // Falls back to "unnamed" when the stored name is missing or not a string.
    return loadThemeFromFile(id)["name"] as? String ?: "unnamed"
}

fun deleteTheme(id: Long) {
    getThemeFile(id).delete()

    // Background image delete
    val backgroundImage = getBackgroundImage(id)
    if (backgroundImage.exists()) {
        backgroundImage.delete()
    }
}

fun renameTheme(id: Long, newName: String) {
    // Rewrites the whole JSON with only "name" changed; the image copy needs nothing because it is
    // keyed by id, not by name.
    val map = loadThemeFromFile(id).toMutableMap()

    map["name"] = newName
    val json = Gson().toJson(map)
    getThemeFile(id).writeText(json)
}

fun deleteAllThemes() {
    val dir = File(get().filesDir, "")
    for (file in dir.listFiles().orEmpty()) {
        if (file.isFile) {
            // find matches anywhere in the file name, so any name that contains theme_, digits,
            // one character and json is deleted.
            if ("theme_(\\d+).json".toRegex().find(file.name) != null) {
                Timber.d("Deleting $file")
                file.delete()
            }
        }
    }
}

fun deleteAllImages() {
    val dir = File(get().filesDir, "")
    for (file in dir.listFiles().orEmpty()) {
        if (file.isFile) {
            // Matches the active background.image as well as every per-theme copy, so all
            // backgrounds are removed.
            if ("background.*\\.image".toRegex().find(file.name) != null) {
                Timber.d("Deleting $file")
                file.delete()
            }
        }
    }
}

fun activateTheme(preferences: SharedPreferences, id: Long): Boolean {
    // Clearing first means keys missing from the theme fall back to their defaults instead of
    // keeping earlier values.
    clearSettings(preferences)

    val map = loadThemeFromFile(id)
    Timber.d("Load: map $map")

    // Background Image copy
    deleteBackgroundImage()
    val backgroundImage = getBackgroundImage(id)
    if (backgroundImage.exists()) {
        backgroundImage.copyTo(getBackgroundImage(), false)
    }

    val edit = preferences.edit()
    for (entry in map) {
        val key = entry.key
        val value = entry.value
        Timber.d("Load: $key $value")
        if (value is String) {
            edit.putString(key, value)
        } else if (value is Int) {
            edit.putInt(key, value)
        } else if (value is Float) {
            // Gson reads JSON numbers into Map<String, Any> as Double, so a saved 5 comes back as
            // 5.0 and is stored as Int 5. Any fraction is dropped, so 2.7 becomes 2.
            edit.putInt(key, value.toInt())
        } else if (value is Double) {
            edit.putInt(key, value.toInt())
        } else if (value is Boolean) {
            edit.putBoolean(key, value)
        } else {
            // A value of any other type, such as a nested list, stops the loop before apply, so
            // none of the theme values are written. The preferences have already been cleared by
            // this point.
            throw InvalidClassException(value.javaClass.toString() + " is not a valid type")
        }
    }
    edit.apply()

    return true
}

fun loadThemeFromFile(id: Long): Map<String, Any> {
    // Read file into a string
    val jsonString = getThemeFile(id).readText()
    // The TypeToken carries the generic map type, which Gson needs to deserialize into Map<String,
    // Any>.
    val type = object : TypeToken<Map<String, Any>>() {}.type
    return Gson().fromJson(jsonString, type)
}

fun loadPresetThemes(): List<ThemeItem> {
    return listOf(
        ThemeItem(get().getString(R.string.preset_original), PresetTheme.NEXUS_ORIGINAL, image = R.drawable.ps_nexus),
        ThemeItem(get().getString(R.string.preset_revamped), PresetTheme.NEXUS_REVAMPED, image = R.drawable.ps_nexusrev),
        ThemeItem(get().getString(R.string.preset_nexus_s), PresetTheme.NEXUS_S, image = R.drawable.ps_nexus),
        ThemeItem(get().getString(R.string.preset_grid_blue), PresetTheme.GRID_BLUE, image = R.drawable.ps_bluegrid),
        ThemeItem(get().getString(R.string.preset_grid_green), PresetTheme.GRID_GREEN, image = R.drawable.ps_greengrid),
        ThemeItem(get().getString(R.string.preset_grid_red), PresetTheme.GRID_RED, image = R.drawable.ps_redgrid),
        ThemeItem(get().getString(R.string.preset_matrix), PresetTheme.MATRIX, image = R.drawable.ps_matrix),
        ThemeItem(get().getString(R.string.preset_purple_pixels), PresetTheme.PIXELS, image = R.drawable.ps_pixels),
        ThemeItem(get().getString(R.string.preset_retro_arcade), PresetTheme.RETRO_ARCADE, image = R.drawable.ps_retro_arcade),
    )
}

fun loadCustomThemes(): List<ThemeItem> {
    val app = get()
    val themeNames: MutableMap<Long, String> = mutableMapOf()
    val listFiles = app.filesDir.listFiles()
    if (listFiles != null) {
        for (file in listFiles) {
            if (file.isFile) {
                val find = "theme_(\\d+).json".toRegex().find(file.name)
                if (find != null) {
                    // Group 1 is the run of digits, so theme_42.json gives id 42.
                    val id = find.groupValues[1].toLong()
                    themeNames[id] = loadThemeName(id)
                }
            }
        }
    }

    if (themeNames.isEmpty()) {
        // When no themes are saved, returns a single placeholder item with only a title, which is
        // neither a preset nor a custom theme.
        return listOf(ThemeItem(get().getString(R.string.no_custom_themes_saved_yet)))
    } else {
        return themeNames.map {
            ThemeItem(title = it.value, customId = it.key)
        }
    }
}
