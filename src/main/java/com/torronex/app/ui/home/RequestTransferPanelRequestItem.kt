package com.torronex.app.ui.home

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.torronex.app.data.OwnedTransferRequest

internal class RequestTransferPanelRequestItem(
    private val items: List<OwnedTransferRequest>,
    private val targetRequestState: MutableState<OwnedTransferRequest?>,
    private val busyState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException when index falls outside items.
        val request = items[index]
        // Disabled while busyState.value is true. A click passes the request and
        // targetRequestState to RequestTransferRequestClick.
        OutlinedButton(
            onClick = {
                RequestTransferRequestClick(request, targetRequestState)
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busyState.value,
        ) {
            RequestTransferButtonLabel(request, targetRequestState)
        }
    }
}
