package com.torronex.app.data

/** One chat peer with the unread count and the ids of the newest message and the newest one received. */
data class TechnicianChatConversation(
    val peerId: Int,
    val peerName: String,
    val unreadCount: Int,
    val lastMessageId: Long,
    val lastReceivedId: Long,
)
