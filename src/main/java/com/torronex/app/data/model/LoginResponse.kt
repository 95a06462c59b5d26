package com.torronex.app.data.model

/**
 * Login result: the token plus the signed-in user's role and identity.
 */
data class LoginResponse(
    val token: String,
    val role: String,
    val userId: Int,
    val username: String,
    // Account session-invalidation counter; -1 when not supplied.
    val sessionVersion: Int = -1,
)
