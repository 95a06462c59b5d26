/*
 * Immutable value pairing a session token with a machine's serial and model.
 */
package com.torronex.app.data.model

data class MachineSession(
    val token: String,
    val serial: String,
    val model: String,
)
