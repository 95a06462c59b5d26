package com.torronex.app.core

import android.content.Context
import android.content.res.Configuration

import java.util.Locale

/**
 * Applies a user-selected UI language by wrapping a base context with a
 * [Configuration] carrying that locale. Also sets the default locale.
 */
object LocaleHelper {
    val SUPPORTED = listOf("", "", "")

    /**
     * Returns a context configured for [language]. `"system"` (or blank)
     * leaves [base] untouched so the device locale is used.
     */
    fun wrap(base: Context, language: String): Context {
        if (language == "system" || language.isBlank()) return base
        val locale = Locale.forLanguageTag(language)
        Locale.setDefault(locale)
        val config = Configuration(base.resources.configuration)
        config.setLocale(locale)
        return base.createConfigurationContext(config)
    }

    /** Convenience: read the stored choice and wrap. */
    fun wrapFromSettings(base: Context): Context =
        wrap(base, SettingsStore(base).language())
}
