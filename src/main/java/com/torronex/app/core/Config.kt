package com.torronex.app.core

/**
 * Central, shared runtime configuration.
 */
object Config {
    /**
     * Fallback used when a stored override is missing or invalid.
     */
    val DEFAULT_BASE_URL = ""

    /**
     * Current server base URL. Empty means unconfigured.
     */
    @Volatile
    var baseUrl: String = ""
}
