package com.torronex.app.core

import android.content.Context
import android.content.SharedPreferences

import java.net.URI

/**
 * Persists user-facing app preferences (Android SharedPreferences).
 */
class SettingsStore(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Stored server origin. A missing or invalid override falls back to
     * [Config.DEFAULT_BASE_URL].
     */
    fun baseUrl(): String {
        val stored = prefs.getString(KEY_BASE_URL, Config.DEFAULT_BASE_URL)
            ?: Config.DEFAULT_BASE_URL
        return if (isValidBaseUrl(stored)) stored else Config.DEFAULT_BASE_URL
    }

    /** Validates and persists an origin. Throws for an unsafe URL. */
    fun setBaseUrl(raw: String): String {
        val normalized = normalize(raw)
        require(isValidBaseUrl(normalized)) { "Invalid server address" }
        prefs.edit().putString(KEY_BASE_URL, normalized).apply()
        return normalized
    }

    /** Removes the override so the default is used again. */
    fun resetBaseUrl(): String {
        prefs.edit().remove(KEY_BASE_URL).apply()
        return Config.DEFAULT_BASE_URL
    }

    fun acceptBeta(): Boolean = prefs.getBoolean(KEY_ACCEPT_BETA, true)

    fun setAcceptBeta(value: Boolean) {
        prefs.edit().putBoolean(KEY_ACCEPT_BETA, value).apply()
    }
    fun themeMode(): String = prefs.getString(KEY_THEME, "system") ?: "system"
    fun setThemeMode(value: String) {
        prefs.edit().putString(KEY_THEME, value).apply()
    }
    fun language(): String = prefs.getString(KEY_LANGUAGE, "system") ?: "system"
    fun setLanguage(value: String) {
        prefs.edit().putString(KEY_LANGUAGE, value).apply()
    }

    companion object {
        private const val PREFS = "torronex_settings"
        private const val KEY_BASE_URL = "base_url"
        private const val KEY_ACCEPT_BETA = "accept_beta"
        private const val KEY_THEME = "theme_mode"
        private const val KEY_LANGUAGE = "language"

        /** Adds https and removes trailing slashes for a stable origin value. */
        fun normalize(raw: String): String {
            var value = raw.trim()
            if (value.isEmpty()) return Config.DEFAULT_BASE_URL
            if (!value.startsWith("http://") && !value.startsWith("https://")) {
                value = "https://$value"
            }
            while (value.endsWith("/")) value = value.dropLast(1)
            return value
        }

        /** Accepts only a bare HTTPS origin: no user info, path, query or fragment. */
        fun isValidBaseUrl(raw: String): Boolean = runCatching {
            val uri = URI(normalize(raw))
            uri.scheme == "https" &&
                !uri.host.isNullOrBlank() &&
                uri.rawUserInfo == null &&
                uri.rawPath.isNullOrEmpty() && uri.rawQuery == null && uri.rawFragment == null &&
                (uri.port == -1 || uri.port in 1..65535)
        }.getOrDefault(false)
    }
}
