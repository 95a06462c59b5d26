/*
 * Shows a supervisor list of requests inside a dialog, with filters, a per-request priority editor
 * and a link to each work order. A button opens the dialog and starts a load. refreshSupervisor
 * passes the filter values to OperationsRepository.supervisor and stores either the returned
 * snapshot or an error message. Rows write to states owned by SupervisorPanel: chosen opens
 * WorkOrderDialog, and editing, newPriority and note drive the priority dialog. OperationChoice is
 * the dropdown used for every filter. The busy flag is shared by the loader, the buttons and the
 * edit dialog.
 */
package com.torronex.app.ui.home

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.torronex.app.R
import com.torronex.app.data.OperationsRepository
import com.torronex.app.data.SupervisorItem
import com.torronex.app.data.SupervisorSnapshot
import com.torronex.app.data.model.RequestStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds every piece of panel state in remembered MutableStates and passes them to the helpers
 * below, so rows, dialogs and the loader all read and write the same values.
 */
@Composable
fun SupervisorPanel(token: String, orderId: Int) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The repository and open are keyed on token, so a new token makes a new repository and closes
    // the dialog. The other states are not keyed and keep their values when the token changes.
    val repository = remember(token) { OperationsRepository() }
    var open by remember(token) { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val snapshot = remember { mutableStateOf<SupervisorSnapshot?>(null) }
    val chosen = remember { mutableStateOf<RequestStatus?>(null) }
    val editing = remember { mutableStateOf<SupervisorItem?>(null) }
    // Placeholder only; a row's manage button overwrites it with that row's priority before the
    // edit dialog appears.
    val newPriority = remember { mutableStateOf("normal") }
    val note = remember { mutableStateOf("") }
    val technician = remember { mutableStateOf("") }
    val priority = remember { mutableStateOf("") }
    val hold = remember { mutableStateOf("") }
    // Unlike the other filters, which start blank (all), status starts as "active", so the first
    // load asks for active requests.
    val status = remember { mutableStateOf("active") }
    val age = remember { mutableStateOf("") }
    val serial = remember { mutableStateOf("") }

    // Reloads the snapshot with the current filter values.
    fun refresh() = refreshSupervisor(scope, busy, error, repository, token, serial, technician, priority, hold, age, status, snapshot, context)

    // Each time the dialog opens it reloads with the current filters. Filters are never reset, so
    // choices made earlier are reused.
    OutlinedButton(onClick = { open = true; refresh() }, modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp)) { Text(stringResource(R.string.ops_supervisor)) }
    if (open) AlertDialog(onDismissRequest = { open = false }, confirmButton = {
        TextButton(onClick = { open = false }) { Text(stringResource(R.string.cancel)) }
    }, title = { Text(stringResource(R.string.ops_supervisor)) }, text = {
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
            // Disabled while busy. refreshSupervisor also returns early when busy is already true.
            Button({ refresh() }, Modifier.fillMaxWidth(), !busy.value) { Text(stringResource(R.string.work_refresh)) }
            val data = snapshot.value
            if (data != null) {
                Text(data.summary, style = MaterialTheme.typography.titleSmall)
                if (data.truncated) Text(stringResource(R.string.ops_truncated))
                // This list sits inside a vertically scrolling Column. Compose rejects a lazy list
                // measured with unbounded height in the same direction, so the max height bound is
                // needed.
                LazyColumn(
                    modifier = Modifier.heightIn(max = 350.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Rows are keyed by request id so each row keeps its identity across reloads.
                    // Compose requires keys to be unique, so a repeated id in one snapshot would
                    // fail.
                    items(data.items, { it.request.id }) { item ->
                        SupervisorItemRow(item, chosen, editing, newPriority, note)
                    }
                }
            }
        }
    })
    // The priority dialog appears while editing holds an item. Dismissing by tapping outside is
    // ignored while busy, and Cancel is disabled while busy.
    editing.value?.let { item ->
        AlertDialog(onDismissRequest = { if (!busy.value) editing.value = null }, confirmButton = {
            SupervisorPanelButtonContent(serial, technician, priority, hold, age, status, item, newPriority, note, editing, busy, error, scope, repository, token, snapshot, context)
        }, dismissButton = { TextButton(onClick = { editing.value = null }, enabled = !busy.value) { Text(stringResource(R.string.cancel)) } }, title = { Text(stringResource(R.string.ops_set_priority)) }, text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(item.request.requestNumber)
                OperationChoice(stringResource(R.string.ops_filter_priority), newPriority.value, listOf("normal" to stringResource(R.string.ops_priority_normal), "high" to stringResource(R.string.ops_priority_high), "urgent" to stringResource(R.string.ops_priority_urgent))) { newPriority.value = it }
                // The note is capped at 2000 characters, and the field shows at least three lines.
                OutlinedTextField(note.value, { note.value = it.take(2000) }, modifier = Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.ops_priority_note)) }, minLines = 3)
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        })
    }
    // Closing the work order clears chosen. Any change reported through onChanged reloads the
    // snapshot with the current filters.
    chosen.value?.let { WorkOrderDialog(token, it, canEdit = true, technicianId = orderId, isAdmin = true, onChanged = { refresh() }, managerMode = true) { chosen.value = null } }
}

/**
 * A plain function rather than a composable, so click handlers can call it. It takes the states
 * themselves, not their values, and reads the filters when the coroutine runs.
 */
internal fun refreshSupervisor(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    repository: OperationsRepository,
    token: String,
    serial: MutableState<String>,
    technician: MutableState<String>,
    priority: MutableState<String>,
    hold: MutableState<String>,
    age: MutableState<String>,
    status: MutableState<String>,
    snapshot: MutableState<SupervisorSnapshot?>,
    context: Context
) {
    // A call that arrives during a load is ignored rather than queued.
    if (busy.value) return
    // Clearing the error before the request means a stale message never sits beside fresh results.
    busy.value = true; error.value = null
    // On failure, the previous snapshot stays on screen under the new error. The finally block
    // resets busy even if the call throws or the scope is cancelled.
    scope.launch {
        try {
            // Blank filters ("All", no age) are left out of the query by the repository.
            repository.supervisor(token, serial.value, technician.value, priority.value, hold.value, age.value, status.value)
                .onSuccess { snapshot.value = it }
                .onFailure { error.value = workOrderError(context, it) }
        } finally { busy.value = false }
    }
}

@Composable
private fun SupervisorItemRow(
    item: SupervisorItem,
    chosen: MutableState<RequestStatus?>,
    editing: MutableState<SupervisorItem?>,
    newPriority: MutableState<String>,
    note: MutableState<String>
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(8.dp)) {
            // The badge text comes from a formatted string resource that takes the raw priority
            // value.
            Text("#${item.request.id} · ${stringResource(R.string.ops_priority_badge, item.priority)}")
            // A blank serial falls back to the status.
            Text(item.request.serial.ifBlank { item.request.status })
            // A blank technician name shows no line at all.
            item.request.technicianName.ifBlank { null }?.let { Text(it) }
            // The hold reason appears only when the request is on hold, and its key is turned into
            // a label by holdReasonText.
            item.holdReason.takeIf { item.request.onHold }?.let { Text(holdReasonText(it), color = MaterialTheme.colorScheme.error) }
            // Opens the request's work order as manager.
            TextButton(onClick = { chosen.value = item.request }, modifier = Modifier.fillMaxWidth()) { Text(item.request.requestNumber) }
            OutlinedButton(
                {
                    // The editing states are shared by all rows. Opening one copies its priority
                    // and clears the note so an earlier draft isn't carried over.
                    editing.value = item
                    newPriority.value = item.priority
                    note.value = ""
                },
                Modifier.fillMaxWidth()
            ) { Text(stringResource(R.string.ops_manage)) }
        }
    }
}

/**
 * A button shows "title: label", where the label is looked up from selected among the key/label
 * pairs, and an unknown key shows an empty label. Picking an item closes the menu and then passes
 * its key to onChange. The expanded state is local to each instance.
 */
@Composable
fun OperationChoice(title: String, selected: String, choices: List<Pair<String, String>>, onChange: (String) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth()) { Text("$title: ${choices.firstOrNull { it.first == selected }?.second.orEmpty()}") }
        DropdownMenu(expanded, { expanded = false }) { choices.forEach { DropdownMenuItem(text = { Text(it.second) }, onClick = { expanded = false; onChange(it.first) }) } }
    }
}
