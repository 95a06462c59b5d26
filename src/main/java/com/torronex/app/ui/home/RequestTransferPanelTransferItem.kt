package com.torronex.app.ui.home

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.torronex.app.data.RequestTransfer
import com.torronex.app.data.RequestTransferRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Renders one transfer card per list index. Shared state and the repository pass unchanged to
 * RequestTransferCardContent.
 */
internal class RequestTransferPanelTransferItem(
    private val items: List<RequestTransfer>,
    private val technicianId: Int,
    private val scope: CoroutineScope,
    private val errorState: MutableState<String?>,
    private val repository: RequestTransferRepository,
    private val token: String,
    private val itemsState: MutableState<List<RequestTransfer>>,
    private val openState: MutableState<Boolean>,
    private val busyState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items, or this throws IndexOutOfBoundsException. items is the
        // list fixed at construction, not itemsState.value.
        val transfer = items[index]
        Card(modifier = Modifier.fillMaxWidth()) {
            RequestTransferCardContent(
                transfer = transfer,
                technicianId = technicianId,
                scope = scope,
                errorState = errorState,
                repository = repository,
                token = token,
                itemsState = itemsState,
                openState = openState,
                busyState = busyState,
            )
        }
    }
}
