/*
 * Works on one snapshot of the preferences (prefs.all) and one editor. Every check therefore sees
 * the values from before the migration, and all changes are written together by the single apply
 * at the end. Plain keys are converted in place first, then old keys are renamed. A rename writes
 * only when the new key is still absent.
 */
package com.stealthcopter.nexusrevamped.settings

import android.content.SharedPreferences
import timber.log.Timber

/**
 * Keys this version reads with getInt that 1.x stored as decimal Strings.
 */
private val intKeys = listOf(
    "Setting_Scale", "Setting_Part_Scale", "Setting_SpawnDensity", "Setting_Tails",
    "Setting_Saturation_Head", "Setting_Saturation_Tail", "Setting_Saturation_Glow", "Setting_Glow_Size",
    "Setting_SpeedMin", "Setting_SpeedMax", "Setting_Max_Particles", "fps",
    "Setting_ParticleColMax", "Setting_ParticleColMin"
)

/**
 * Keys this version reads with getBoolean that 1.x may have stored as "true"/"false".
 */
private val booleanKeys = listOf(
    "Setting_SpeedSingle", "Setting_Speed_Scale", "Setting_HideExplosions", "Setting_Parallax",
    "Setting_TouchInteraction", "Setting_MutliTouchInteraction", "Setting_SpawnOnDrag",
    "Reaction_Batt_Speed", "Reaction_Batt_Col", "Setting_BG_TINT", "Setting_Power_Saver", "show_fps"
)

/**
 * 1.x keys whose values this version keeps under another key: colours become Ints, Tracking a
 * Boolean.
 */
private val movedIntKeys = mapOf(
    "Setting_Particle1Color" to "particle_color1",
    "Setting_Particle2Color" to "particle_color2",
    "Setting_Particle3Color" to "particle_color3",
    "Setting_Particle4Color" to "particle_color4",
    "Setting_BG_Color" to "bg_color"
)
private val movedBooleanKeys = mapOf("Tracking" to "tracking")

/**
 * Turns 1.x settings (numbers, switches and colours stored as Strings, some under older keys) into
 * the types and keys this version reads, then stores preference_version 3. Values that do not
 * parse are dropped, so the reader falls back to its default.
 */
fun migrate2point0UpgradePreferences(prefs: SharedPreferences) {
    val all = prefs.all
    val editor = prefs.edit()

    // Leading and trailing spaces are ignored, e.g. " 42 " gives 42, while "4.5" or "" give null.
    fun toInt(value: Any?): Int? = when (value) {
        is Int -> value
        is String -> value.trim().toIntOrNull()
        else -> null
    }

    // Case is ignored, e.g. " TRUE " gives true, while "yes" or "1" give null.
    fun toBoolean(value: Any?): Boolean? = when (value) {
        is Boolean -> value
        is String -> value.trim().lowercase().toBooleanStrictOrNull()
        else -> null
    }

    fun convert(key: String, parse: (Any?) -> Any?) {
        // Only String values are converted. Values already stored as Int or Boolean, and absent
        // keys, are left alone, so a second run changes nothing.
        val value = all[key] as? String ?: return
        when (val parsed = parse(value)) {
            is Int -> editor.putInt(key, parsed)
            is Boolean -> editor.putBoolean(key, parsed)
            else -> {
                Timber.w("Dropping unreadable setting $key=$value")
                // Removed because getInt or getBoolean on a String value throws
                // ClassCastException, while a missing key returns the reader's default.
                editor.remove(key)
            }
        }
    }

    // A value already stored under the new key is kept; the old key goes either way.
    fun move(oldKey: String, newKey: String, parse: (Any?) -> Any?) {
        if (!all.containsKey(oldKey)) return
        editor.remove(oldKey)
        if (all.containsKey(newKey)) return
        // The old value may already be an Int or a Boolean, which the parsers pass through. For
        // example, Tracking = "false" becomes tracking = false.
        when (val parsed = parse(all[oldKey])) {
            is Int -> editor.putInt(newKey, parsed)
            is Boolean -> editor.putBoolean(newKey, parsed)
            else -> Timber.w("Dropping unreadable setting $oldKey=${all[oldKey]}")
        }
    }

    intKeys.forEach { convert(it, ::toInt) }
    booleanKeys.forEach { convert(it, ::toBoolean) }
    movedIntKeys.forEach { (old, new) -> move(old, new, ::toInt) }
    movedBooleanKeys.forEach { (old, new) -> move(old, new, ::toBoolean) }

    // The version is written even when no key needed converting.
    editor.putInt("preference_version", 3)
    editor.apply()
}
