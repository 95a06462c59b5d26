package com.torronex.app.data.model

/** One ConnectWise ticket, read-only. */
data class CwTicket(
    val id: Int,
    val summary: String,
    val company: String,
    val status: String,
    val board: String,
    val owner: String,
    val serial: String = "",
)
