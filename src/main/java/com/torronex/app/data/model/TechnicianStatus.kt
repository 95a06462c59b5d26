/*
 * Immutable technician snapshot: availableManual is kept apart from available, and only avatarUrl
 * has a default, so callers may omit it.
 */
package com.torronex.app.data.model

data class TechnicianStatus(
    val id: Int, val name: String, val username: String,
    val online: Boolean, val available: Boolean, val availableManual: Boolean,
    val inCall: Boolean, val activeCount: Int, val avatarUrl: String = ""
)
