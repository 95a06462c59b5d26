/*
 * An immutable staff login snapshot, built only after every field has passed validation.
 */
package com.torronex.app.core

data class StaffSession(
    val token: String,
    val role: String,
    val userId: Int,
    val sessionVersion: Int,
    val origin: String,
)
