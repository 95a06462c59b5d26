package com.torronex.app.ui.home

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.torronex.app.data.TechnicianChatRepository
import com.torronex.app.data.TechnicianMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TechnicianSendButtonLambda(
    private val draft: MutableState<String>,
    private val peerId: MutableIntState,
    private val scope: CoroutineScope,
    private val token: String,
    private val open: MutableState<Boolean>,
    private val messages: MutableState<List<TechnicianMessage>>,
    private val messageList: LazyListState,
    private val sending: MutableState<Boolean>,
    private val failed: MutableState<Boolean>,
    private val chat: TechnicianChatRepository
) : Function2<Composer, Int, Unit> {
    @Composable
    override fun invoke(composer: Composer, changed: Int) {
        val enabled = peerId.intValue != 0 && draft.value.isNotBlank() && !sending.value
        val onClick: () -> Unit = remember(draft, peerId, scope, token, open, messages, messageList) {
            {
                val messageToSend = draft.value.trim()
                val receiverId = peerId.intValue
                // Messages are limited to 4096 bytes in UTF-8
                val validByteLength = messageToSend.toByteArray(Charsets.UTF_8).size <= 4096
                if (!validByteLength) {
                    failed.value = true
                } else {
                    sending.value = true
                    failed.value = false
                    scope.launch {
                        sendTechnicianMessage(
                            chat,
                            token,
                            receiverId,
                            messageToSend,
                            messageList,
                            peerId,
                            draft,
                            open,
                            messages,
                            failed,
                            sending,
                        )
                    }
                }
            }
        }
        TextButton(
            onClick = onClick,
            enabled = enabled,
            content = ComposableSingletonsTechnicianChatPanelKt.lambda1
        )
    }
}
