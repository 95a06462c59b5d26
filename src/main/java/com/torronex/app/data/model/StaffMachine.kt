/*
 * Immutable record of a machine with an id, serial, model and label.
 */
package com.torronex.app.data.model

data class StaffMachine(
    val id: String,
    val serial: String,
    val model: String,
    val label: String,
)
