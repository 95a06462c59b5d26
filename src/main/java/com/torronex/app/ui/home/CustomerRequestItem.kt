package com.torronex.app.ui.home

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.torronex.app.data.model.RequestStatus

private class CustomerRequestItem(
    private val items: List<RequestStatus>,
    private val chosen: MutableState<RequestStatus?>,
    private val open: MutableState<Boolean>,
) : @Composable (LazyItemScope.(Int) -> Unit) {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Index must be within items; an out-of-range index throws.
        val status = items[index]
        // Clicking records the chosen request and closes the list in the same handler.
        OutlinedButton(
            onClick = {
                chosen.value = status
                open.value = false
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("${status.requestNumber} · ${status.serial} · ${status.status}")
        }
    }
}
