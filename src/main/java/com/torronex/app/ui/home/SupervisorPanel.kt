package com.torronex.app.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.torronex.app.R
import com.torronex.app.data.OperationsRepository
import com.torronex.app.data.SupervisorItem
import com.torronex.app.data.SupervisorSnapshot
import com.torronex.app.data.model.RequestStatus
import kotlinx.coroutines.launch

/**
 * Nothing loads until Refresh is pressed; snapshot starts null and only the filters show.
 */
@Composable
private fun SupervisorPanel(
    repository: OperationsRepository,
    token: String
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val snapshot = remember { mutableStateOf<SupervisorSnapshot?>(null) }
    val chosen = remember { mutableStateOf(RequestStatus.Assigned) }
    val editing = remember { mutableStateOf<SupervisorItem?>(null) }
    val newPriority = remember { mutableStateOf("normal") }
    val note = remember { mutableStateOf("") }
    val technician = remember { mutableStateOf("") }
    val priority = remember { mutableStateOf("") }
    val hold = remember { mutableStateOf("") }
    val status = remember { mutableStateOf("active") }
    val age = remember { mutableStateOf("") }
    val serial = remember { mutableStateOf("") }

    // Reloads the snapshot with the current filter values.
    fun refresh() {
        busy.value = true
        // The previous message is dropped before each load. On failure the old snapshot stays
        // visible.
        error.value = null
        scope.launch {
            // Empty technician or age text parses to null and is sent as no filter; priority and
            // hold pass "" through unchanged, the same value the "All" choices use.
            repository.fetchSupervisorSnapshot(token, technician.value.toIntOrNull(), priority.value, hold.value, age.value.toIntOrNull(), status.value, serial.value).onSuccess { result ->
                snapshot.value = result
            }.onFailure { error.value = context.getString(R.string.ops_load_failed) }
            // Cleared after success and failure alike so the refresh button is enabled again.
            busy.value = false
        }
    }

    androidx.compose.foundation.layout.Column(
        modifier = Modifier
            .heightIn(max = 540.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        OutlinedTextField(
            serial.value,
            { serial.value = it.take(100) },
            Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.ops_filter_serial)) })
        OperationChoice(
            stringResource(R.string.ops_filter_technician),
            technician.value,
            listOf("" to stringResource(R.string.ops_all)) + snapshot.value?.technicians.orEmpty().map { it.first.toString() to it.second },
            { technician.value = it })
        OperationChoice(
            stringResource(R.string.ops_filter_priority),
            priority.value,
            listOf(
                "" to stringResource(R.string.ops_all),
                "normal" to stringResource(R.string.ops_priority_normal),
                "high" to stringResource(R.string.ops_priority_high),
                "urgent" to stringResource(R.string.ops_priority_urgent)
            ),
            { priority.value = it })
        OperationChoice(
            stringResource(R.string.ops_filter_hold),
            hold.value,
            listOf(
                "" to stringResource(R.string.ops_all),
                "customer" to stringResource(R.string.work_wait_customer),
                "parts" to stringResource(R.string.work_wait_parts),
                "verification" to stringResource(R.string.work_wait_verification)
            ),
            { hold.value = it })
        OperationChoice(
            stringResource(R.string.ops_filter_status),
            status.value,
            listOf(
                "active" to stringResource(R.string.ops_active),
                "closed" to stringResource(R.string.ops_closed),
                "all" to stringResource(R.string.ops_all)
            ),
            { status.value = it })
        OutlinedTextField(
            age.value,
            { age.value = it.filter { ch -> ch.isDigit() }.take(5) },
            Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.ops_filter_age)) })
        // Disabled while loading so two fetches can't race to write the snapshot.
        Button({ refresh() }, Modifier.fillMaxWidth(), !busy.value) { Text(stringResource(R.string.ops_refresh)) }
        val data = snapshot.value
        if (data != null) {
            Text(data.summary, style = MaterialTheme.typography.titleSmall)
            if (data.truncated) Text(stringResource(R.string.ops_truncated))
            // This list sits inside a vertically scrolling column, so it needs the height cap;
            // unbounded height there makes Compose throw.
            LazyColumn(
                modifier = Modifier.heightIn(max = 350.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Keys must be unique, so a repeated request id would fail. Keying by id keeps
                // each row's state with its request when the order changes.
                items(data.items, { it.request.id }) { item ->
                    SupervisorItemRow(item, chosen, editing, newPriority, note)
                }
            }
        }
    }
}

@Composable
private fun SupervisorItemRow(
    item: SupervisorItem,
    chosen: MutableState<RequestStatus>,
    editing: MutableState<SupervisorItem?>,
    newPriority: MutableState<String>,
    note: MutableState<String>
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(8.dp)) {
            Text("#${item.request.id} · ${stringResource(item.priority.labelRes())}")
            // A blank customer name falls back to the status label.
            Text(item.customerName.ifBlank { item.request.status.label() })
            item.suggestedTechnician?.let { Text(it) }
            item.reconciliation?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            OutlinedButton(
                {
                    // The editing states are shared by all rows. Opening one copies its status and
                    // priority and clears the note so an earlier draft isn't carried over.
                    editing.value = item
                    chosen.value = item.request.status
                    newPriority.value = item.priority.value
                    note.value = ""
                },
                Modifier.fillMaxWidth()
            ) { Text(stringResource(R.string.ops_manage)) }
        }
    }
}
