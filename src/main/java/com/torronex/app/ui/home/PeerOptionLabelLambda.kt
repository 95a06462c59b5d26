package com.torronex.app.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.torronex.app.data.TechnicianChatState

internal class PeerOptionLabelLambda(
    private val id: Int,
    private val name: String,
    private val chatState: MutableState<TechnicianChatState>,
    private val peerId: MutableIntState
) : Function3<RowScope, Composer, Int, Unit> {
    @Composable
    override fun invoke(rowScope: RowScope, composer: Composer, changed: Int) {
        val unread = chatState
            .value
            .conversations
            .firstOrNull { it.peerId == id }
            ?.unreadCount
            ?: 0
        Text(
            (if (peerId.intValue == id) "✓ " else "") + name + if (unread > 0) " ($unread)" else ""
        )
    }
}
