/*
 * Reloads the transfer list from the repository into caller-owned state and opens the list view.
 * It offers both a suspend form and a launcher that runs it in a scope.
 */
package com.torronex.app.ui.home

import androidx.compose.runtime.MutableState
import com.torronex.app.data.RequestTransfer
import com.torronex.app.data.RequestTransferRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun refreshTransfers(
    repository: RequestTransferRepository,
    token: String,
    items: MutableState<List<RequestTransfer>>,
    open: MutableState<Boolean>,
    error: MutableState<String?>
) {
    val result = repository.list(token)
    // Either outcome sets open to true. A failure empties items and stores the exception's
    // message, falling back to a fixed text when that message is null.
    if (result.isSuccess) {
        items.value = result.getOrDefault(emptyList())
        open.value = true
        error.value = null
    } else {
        items.value = emptyList()
        open.value = true
        error.value = result.exceptionOrNull()?.message ?: "Error al cargar"
    }
}

// Starts a refresh of the transfer list in the given scope.
internal fun launchRefresh(
    scope: CoroutineScope,
    repository: RequestTransferRepository,
    token: String,
    items: MutableState<List<RequestTransfer>>,
    open: MutableState<Boolean>,
    error: MutableState<String?>
) {
    // The Job is not returned, so callers can stop this refresh only by cancelling the whole
    // scope.
    scope.launch {
        refreshTransfers(repository, token, items, open, error)
    }
}
