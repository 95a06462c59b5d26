package com.torronex.app.ui.theme

/**
 * Stored through ThemePref's explicit strings, so entry names and order don't affect saved values.
 */
enum class ThemeMode {
    /** Follow the OS dark/light setting. */
    SYSTEM,

    /** Always light regardless of the OS. */
    LIGHT,

    /** Always dark regardless of the OS. */
    DARK,
}
