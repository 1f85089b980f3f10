/*
 * Enumerates three theme actions, CLICK, DELETE and RENAME, carrying no data.
 */
package com.stealthcopter.nexusrevamped.settings

enum class ThemeAction {
    CLICK,
    DELETE,
    RENAME,
}
