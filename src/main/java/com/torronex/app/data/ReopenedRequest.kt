package com.torronex.app.data

/**
 * Esito della riapertura di una richiesta, collegata alla richiesta di origine (`originalId`).
 */
data class ReopenedRequest(
    val id: Int,
    val number: String,
    val originalId: Int,
    val reused: Boolean
)
