/*
 * One chat message, where readAt is null when the server gave no usable read time.
 */
package com.torronex.app.data

data class TechnicianMessage(
    val id: Long,
    val senderId: Int,
    val recipientId: Int,
    val senderName: String,
    val recipientName: String,
    val text: String,
    val createdAt: String,
    val readAt: String? = null
)
