/*
 * A list row for a theme: presetValue marks a preset, customId marks a saved theme, and neither
 * marks a placeholder.
 */
package com.stealthcopter.nexusrevamped.settings

data class ThemeItem(
    val title: String,
    val presetValue: Settings.Companion.PresetTheme? = null,
    val customId: Long? = null,
    val image: Int? = null,
    val map: Map<String, Any>? = null
) {
    val isPreset: Boolean = presetValue != null
    val isCustom: Boolean = customId != null
}
