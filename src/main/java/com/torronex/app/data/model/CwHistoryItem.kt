package com.torronex.app.data.model

/** A past ConnectWise ticket history entry. */
data class CwHistoryItem(
    val ticketId: Int,
    val requestNumber: String,
    val notes: String,
    val createdAt: String,
)
