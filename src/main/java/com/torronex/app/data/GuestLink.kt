package com.torronex.app.data

/**
 * Metadati di una guest-link.
 *
 * `urlPath` contiene il path del link; `active` riflette lo stato
 * riportato dal server.
 */
data class GuestLink(
    val urlPath: String,
    val expiresAt: String,
    val active: Boolean,
)
