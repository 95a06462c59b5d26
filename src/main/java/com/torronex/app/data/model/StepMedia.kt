/*
 * Pairs a media type string with a URL; neither has a default.
 */
package com.torronex.app.data.model

data class StepMedia(
    val type: String,
    val url: String,
)
