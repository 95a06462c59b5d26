/*
 * Wraps content in MaterialTheme with one of two fixed color schemes, chosen from ThemePref.mode.
 * Because mode is Compose state, changing it recomposes the theme and swaps schemes, and in SYSTEM
 * mode the choice follows isSystemInDarkTheme.
 */
package com.torronex.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Kintech brand amber.
private val KintechAmber = Color(0xFFF2B705)
private val KintechAmberDark = Color(0xFFD99E00)
/**
 * Used as onPrimary and onSecondary in both schemes, since primary and secondary are amber shades
 * in light and dark alike.
 */
private val OnAmber = Color(0xFF1C1C1C)

private val LightColors: ColorScheme = lightColorScheme(
    primary = KintechAmber,
    onPrimary = OnAmber,
    secondary = KintechAmberDark,
    onSecondary = OnAmber,
    tertiary = KintechAmberDark,
    background = Color(0xFFF6F8FB),
    onBackground = Color(0xFF1A2230),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF1A2230),
    surfaceVariant = Color(0xFFEDEFF3),
    onSurfaceVariant = Color(0xFF5F6F85),
    error = Color(0xFFDC2626),
    outline = Color(0xFFC9D0DA),
)

/**
 * Shares primary and secondary with LightColors, while tertiary and the background, surface, error
 * and outline roles differ.
 */
private val DarkColors: ColorScheme = darkColorScheme(
    primary = KintechAmber,
    onPrimary = OnAmber,
    secondary = KintechAmberDark,
    onSecondary = OnAmber,
    tertiary = KintechAmber,
    background = Color(0xFF0B1120),
    onBackground = Color(0xFFE6EDF7),
    surface = Color(0xFF131C2E),
    onSurface = Color(0xFFE6EDF7),
    surfaceVariant = Color(0xFF1B2740),
    onSurfaceVariant = Color(0xFF93A3BA),
    error = Color(0xFFEF4444),
    outline = Color(0xFF33425C),
)

/**
 * Kintech brand theme. Picks the light or dark scheme according to [ThemePref.mode].
 */
@Composable
fun TorroNexTheme(content: @Composable () -> Unit) {
    // Reading this state inside the composable subscribes to it, so setting a new mode triggers
    // recomposition.
    val themeMode = ThemePref.mode
    val dark = when (themeMode) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
    MaterialTheme(
        colorScheme = if (dark) DarkColors else LightColors,
        content = content,
    )
}
