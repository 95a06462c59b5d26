package com.torronex.app.ui.home

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.torronex.app.R
import com.torronex.app.data.WorkOrderRepository
import com.torronex.app.data.model.RequestStatus
import kotlinx.coroutines.launch

@Composable
fun CustomerWorkOrderHistory(
    token: String,
    repository: WorkOrderRepository = remember { WorkOrderRepository() }
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val open = remember(token) { mutableStateOf(false) }
    val busy = remember(token) { mutableStateOf(false) }
    val error = remember(token) { mutableStateOf<String?>(null) }
    val requests = remember(token) { mutableStateOf(emptyList<RequestStatus>()) }
    val selected = remember(token) { mutableStateOf<RequestStatus?>(null) }

    OutlinedButton(
        onClick = {
            open.value = true
            busy.value = true
            error.value = null
            scope.launch {
                customerHistoryLoad(repository, token, requests, context, error, busy)
            }
        },
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp)
    ) { Text(stringResource(R.string.work_history)) }

    if (open.value) {
        AlertDialog(
            onDismissRequest = { open.value = false },
            confirmButton = { TextButton(onClick = { open.value = false }) { Text("Close") } },
            title = { Text(stringResource(R.string.work_history)) },
            text = {
                // Historical work requests of the customer, with loading, error and empty states.
                Column(
                    modifier = Modifier.heightIn(max = 480.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(stringResource(R.string.work_history_limit), style = MaterialTheme.typography.bodySmall)
                    if (busy.value) {
                        LinearProgressIndicator(Modifier.fillMaxWidth())
                    }
                    error.value?.let { message ->
                        Text(message, color = MaterialTheme.colorScheme.error)
                    }
                    // The empty message appears only once loading has finished without an error, so it
                    // never shows during a load or next to an error message.
                    if (!busy.value &&
                        requests.value.isEmpty() &&
                        error.value == null
                    ) {
                        Text(stringResource(R.string.work_history_empty))
                    }
                    // The list is capped below the column's 480 dp so the header, progress bar and
                    // messages above it stay visible.
                    LazyColumn(
                        modifier = Modifier.heightIn(max = 380.dp),
                    ) {
                        // The list is read once, so the item count and the key lookup use the same
                        // snapshot.
                        val list = requests.value
                        // Keys are request ids, so they must be unique; LazyColumn rejects duplicate keys.
                        items(list.size, key = { index -> list[index].id }) { index ->
                            CustomerRequestItem(list, selected, open, index)
                        }
                    }
                }
            }
        )
    }
    // Passes false and no staff id, unlike the staff view.
    selected.value?.let { request -> WorkOrderDialog(token, request, false, repository = repository, onDismiss = { selected.value = null }) }
}

@Composable
private fun CustomerRequestItem(
    items: List<RequestStatus>,
    chosen: MutableState<RequestStatus?>,
    open: MutableState<Boolean>,
    index: Int,
) {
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

internal suspend fun customerHistoryLoad(
    repository: WorkOrderRepository,
    token: String,
    requests: MutableState<List<RequestStatus>>,
    context: Context,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // The finally block clears busy even when the call throws or the coroutine is cancelled, so
    // the spinner never stays on.
    try {
        repository.customerHistory(token).onSuccess { requests.value = it }.onFailure { error.value = workOrderError(context, it) }
    } finally {
        busy.value = false
    }
}
