/*
 * Data class holding a support request's number, machine serial, error code, status, position,
 * technician and contact details.
 */
package com.torronex.app.data.model

/**
 * Only the first eight fields must be supplied; every later field defaults to an empty string,
 * zero, false, or priority "normal".
 */
data class RequestStatus(
    val id: Int,
    val requestNumber: String,
    val serial: String,
    val errorCode: String,
    val status: String,
    val position: Int,
    val technicianName: String,
    val callId: Int,
    val email: String = "",
    val phone: String = "",
    val available: Boolean = false,
    val callResult: String = "",
    val createdAt: String = "",
    val technicianId: Int = 0,
    val description: String = "",
    val onHold: Boolean = false,
    val cwTicketId: Int = 0,
    val priority: String = "normal",
    val originalRequestId: Int = 0,
)
