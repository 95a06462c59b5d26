package com.torronex.app.data

/** Trasferimento di una richiesta tra tecnici. */
data class RequestTransfer(
    val id: Int,
    val requestId: Int,
    val requestNumber: String,
    val serial: String,
    val fromTechId: Int,
    val toTechId: Int,
    val fromName: String,
    val toName: String,
    val status: String,
    val expiresAt: String
)
