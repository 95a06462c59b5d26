package com.torronex.app.ui.home

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.torronex.app.data.model.RequestStatus

/**
 * One instance serves every row: the callbacks are shared by all rows, and the index alone picks
 * the item.
 */
@Suppress("INAPPLICABLE_JVM_NAME")
internal class RequestItemContent(
    private val items: List<RequestStatus>,
    private val onWork: (RequestStatus) -> Unit,
    private val onTake: (RequestStatus) -> Unit,
    private val onAudio: (RequestStatus) -> Unit,
    private val onVideo: (RequestStatus) -> Unit,
    private val onTransfer: (RequestStatus) -> Unit,
    private val onJoin: (RequestStatus) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {

    /**
     * The receiver scope arrives as the first parameter and is not used here.
     */
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // index must be below items.size, or items[index] throws.
        val r = items[index]
        // The Card is given the full width of the row.
        Card(modifier = Modifier.fillMaxWidth()) {
            RequestDashboardCardContent(
            r,
            onWork,
            onTake,
            onAudio,
            onVideo,
            onTransfer,
            onJoin,
        )
        }
    }
}
