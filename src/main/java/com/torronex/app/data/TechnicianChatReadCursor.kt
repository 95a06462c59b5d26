package com.torronex.app.data

/**
 * The id to mark read through in the conversation with [peerId]: the highest loaded message the
 * peer sent to [myId] that is still unread. Null when there is nothing to mark: the screen is not
 * resumed, the newest message is not in view, no such message is loaded, or the server's state
 * already counts no unread messages in this conversation.
 */
fun technicianChatReadCursor(
    myId: Int,
    peerId: Int,
    messages: List<TechnicianMessage>,
    conversation: TechnicianChatConversation?,
    resumed: Boolean,
    atLatest: Boolean,
): Long? {
    if (!resumed || !atLatest || peerId <= 0) return null
    if (conversation != null && conversation.unreadCount == 0) return null
    return messages
        .filter { it.senderId == peerId && it.recipientId == myId && it.readAt == null && it.id > 0 }
        .maxOfOrNull { it.id }
}
