/*
 * Immutable value pairing a confirmation flag with a comment and an at string.
 */
package com.torronex.app.data.model

data class WorkFeedback(val confirmed: Boolean, val comment: String, val at: String)
