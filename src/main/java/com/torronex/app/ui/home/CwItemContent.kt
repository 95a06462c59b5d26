package com.torronex.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.torronex.app.data.model.CwTicket

@Suppress("INAPPLICABLE_JVM_NAME")
internal class CwItemContent(
    private val items: List<CwTicket>,
    private val onCwNote: (CwTicket) -> Unit,
    private val onCwTime: (CwTicket) -> Unit,
    private val onCwClose: (CwTicket) -> Unit,
    private val onCwHistory: (CwTicket) -> Unit,
    private val onCwAudio: (CwTicket) -> Unit,
    private val onCwVideo: (CwTicket) -> Unit,
    private val token: String,
) : @Composable LazyItemScope.(Int) -> Unit {

    /**
     * The scope parameter is not used; only index picks the ticket.
     */
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is not below items.size.
        val t = items[index]
        // Unlike RequestItemContent, no Card wraps this row; token goes along with the callbacks.
        AssignedCwTicketCard(
            t,
            onCwNote,
            onCwTime,
            onCwClose,
            onCwHistory,
            onCwAudio,
            onCwVideo,
            token,
        )
    }
}
