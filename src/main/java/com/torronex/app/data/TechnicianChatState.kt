/*
 * Holds the server's total unread count plus one entry per conversation.
 */
package com.torronex.app.data

data class TechnicianChatState(val totalUnread: Int, val conversations: List<TechnicianChatConversation>)
