package com.torronex.app.ui.home

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.torronex.app.data.TechnicianChatRepository
import com.torronex.app.data.TechnicianMessage

// Sends the message, then reloads the conversation from the server, since send returns no
// message. A late result only clears the draft and reloads if the same peer is still selected.
internal suspend fun sendTechnicianMessage(
    chat: TechnicianChatRepository, token: String, receiverId: Int, body: String,
    messageList: LazyListState, selectedPeerId: MutableIntState, draft: MutableState<String>,
    chatOpen: MutableState<Boolean>, messages: MutableState<List<TechnicianMessage>>,
    sendFailed: MutableState<Boolean>, sending: MutableState<Boolean>
) {
    try {
        val sent = chat.send(token, receiverId, body)
        if (sent.isSuccess) {
            if (selectedPeerId.intValue == receiverId && draft.value.trim() == body) draft.value = ""
            if (selectedPeerId.intValue == receiverId && chatOpen.value) {
                chat.messages(token, receiverId).onSuccess { messages.value = it }
                // Index 0 is the newest message under reverseLayout.
                messageList.scrollToItem(0)
            }
        }
        if (sent.isFailure) sendFailed.value = true
    } finally {
        sending.value = false
    }
}
