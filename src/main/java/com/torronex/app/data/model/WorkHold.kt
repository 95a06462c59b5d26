/*
 * Immutable hold record; the active flag is stored apart from the resumeAt string.
 */
package com.torronex.app.data.model

data class WorkHold(val reason: String, val resumeAt: String, val note: String, val active: Boolean)
