package com.torronex.app.data

/**
 * Allegato di una nota CW.
 */
data class CwAttachment(
    val id: String,
    val filename: String,
    val mimeType: String,
    val size: Long,
    val visibility: String,
    val status: String,
)
