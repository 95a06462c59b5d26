package com.torronex.app.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The user's chosen theme mode, read by [TorroNexTheme]. Backed by [mutableStateOf]
 * so any composable reading it recomposes when it changes. [fromString] and
 * [toString] convert it to and from its string form.
 */
object ThemePref {
    var mode: ThemeMode by mutableStateOf(ThemeMode.SYSTEM)

    /**
     * Null, "system" and any unknown string fall back to SYSTEM, so every toString output maps
     * back to the same mode.
     */
    fun fromString(s: String?): ThemeMode = when (s) {
        "light" -> ThemeMode.LIGHT
        "dark" -> ThemeMode.DARK
        else -> ThemeMode.SYSTEM
    }

    fun toString(m: ThemeMode): String = when (m) {
        ThemeMode.LIGHT -> "light"
        ThemeMode.DARK -> "dark"
        ThemeMode.SYSTEM -> "system"
    }
}
