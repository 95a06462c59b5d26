package com.torronex.app.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import com.torronex.app.data.RequestRepository
import com.torronex.app.data.WorkOrderRepository
import com.torronex.app.data.model.RequestStatus
import com.torronex.app.data.model.StaffMachine
import kotlinx.coroutines.launch

@Composable
fun StaffWorkOrderTools(
    token: String,
    currentStaffId: Int,
    adminOverride: Boolean,
    modifier: Modifier = Modifier,
    repository: WorkOrderRepository = remember { WorkOrderRepository() }
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on token, so all of this state starts over when the token changes.
    var open by remember(token) { mutableStateOf(false) }
    var loading by remember(token) { mutableStateOf(false) }
    var error by remember(token) { mutableStateOf<String?>(null) }
    var requests by remember(token) { mutableStateOf(emptyList<RequestStatus>()) }
    var showCreate by remember(token) { mutableStateOf(false) }
    var selected by remember(token) { mutableStateOf<RequestStatus?>(null) }

    // Loads open and closed requests together, dropping duplicates by id.
    fun refresh() {
        // Taps while a load is running do nothing, so the list and error are never written by two
        // overlapping loads.
        if (loading) return
        loading = true; error = null
        scope.launch {
            try {
                val requestRepository = RequestRepository()
                val board = requestRepository.board(token)
                val closed = requestRepository.closed(token)
                // An error from either call shows one message.
                if (board.isFailure || closed.isFailure) error = context.getString(R.string.work_network_error)
                // Whatever did load is still shown next to the error. distinctBy keeps the first
                // copy, so a request in both lists keeps its board entry; unique ids are also
                // required by the LazyColumn keys below.
                requests = (board.getOrNull().orEmpty() + closed.getOrNull().orEmpty()).distinctBy { it.id }
            } finally {
                // Loading is cleared in finally so a failed or cancelled load cannot leave the
                // guard above blocking every later refresh.
                loading = false
            }
        }
    }

    OutlinedButton(onClick = { open = true; refresh() }, modifier = modifier) { Text(stringResource(R.string.work_nav)) }
    if (open) {
        AlertDialog(
            onDismissRequest = { open = false },
            confirmButton = { TextButton(onClick = { open = false }) { Text("Close") } },
            title = { Text(stringResource(R.string.work_orders)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The list closes first so only one dialog is on screen at a time.
                    OutlinedButton(onClick = { open = false; showCreate = true }, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.work_new))
                    }
                    if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    LazyColumn {
                        items(requests, key = { it.id }) { request ->
                            TextButton(onClick = { selected = request }, modifier = Modifier.fillMaxWidth()) {
                                Text("#${request.id}")
                            }
                        }
                    }
                }
            }
        )
    }
    if (showCreate) {
        // The new id is ignored; reopening the list and refreshing makes the new request appear
        // there.
        ManualRequestDialog(token, repository, { showCreate = false }, { _ -> showCreate = false; open = true; refresh() })
    }
    selected?.let { request ->
        WorkOrderDialog(token, request, true, currentStaffId, adminOverride, repository, onChanged = { refresh() }, onClose = { selected = null })
    }
}

@Composable
fun CustomerWorkOrderHistory(
    token: String,
    repository: WorkOrderRepository = remember { WorkOrderRepository() }
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var open by remember(token) { mutableStateOf(false) }
    var loading by remember(token) { mutableStateOf(false) }
    var error by remember(token) { mutableStateOf<String?>(null) }
    var history by remember(token) { mutableStateOf(emptyList<RequestStatus>()) }
    var selected by remember(token) { mutableStateOf<RequestStatus?>(null) }

    OutlinedButton(
        onClick = {
            open = true
            loading = true
            error = null
            scope.launch {
                // History shows only board results; closed requests are not fetched here.
                val result = repository.board(token)
                if (result.isFailure) error = context.getString(R.string.work_network_error)
                // On failure the history becomes empty rather than keeping the previous result.
                history = result.getOrNull().orEmpty()
                loading = false
            }
        },
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp)
    ) { Text(stringResource(R.string.work_history)) }

    if (open) {
        AlertDialog(
            onDismissRequest = { open = false },
            confirmButton = { TextButton(onClick = { open = false }) { Text("Close") } },
            title = { Text(stringResource(R.string.work_history)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    LazyColumn {
                        items(history, key = { it.id }) { request ->
                            TextButton(onClick = { selected = request }, modifier = Modifier.fillMaxWidth()) {
                                Text("#${request.id}")
                            }
                        }
                    }
                }
            }
        )
    }
    // Passes false and no staff id, unlike the staff view.
    selected?.let { request -> WorkOrderDialog(token, request, false, repository = repository, onClose = { selected = null }) }
}

@Composable
private fun ManualRequestDialog(
    token: String,
    repository: WorkOrderRepository,
    onDismiss: () -> Unit,
    onCreated: (Int) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var machines by remember(token) { mutableStateOf(emptyList<StaffMachine>()) }
    var customer by remember(token) { mutableStateOf<StaffMachine?>(null) }
    var query by remember(token) { mutableStateOf("") }
    var code by remember(token) { mutableStateOf("") }
    var details by remember(token) { mutableStateOf("") }
    var email by remember(token) { mutableStateOf("") }
    var phone by remember(token) { mutableStateOf("") }
    var available by remember(token) { mutableStateOf(false) }
    // Starts true so Create, Cancel and outside-tap dismiss stay disabled until the machine load
    // finishes.
    var loading by remember(token) { mutableStateOf(true) }
    var error by remember(token) { mutableStateOf<String?>(null) }
    var createdId by remember(token) { mutableStateOf<Int?>(null) }

    LaunchedEffect(token) {
        repository.machines(token).onSuccess { machines = it }.onFailure {
            error = workOrderError(context, it)
        }
        // Cleared on success and failure alike. After a failure the form is still usable, but the
        // machine list stays empty, so no customer can be chosen.
        loading = false
    }
    AlertDialog(
        onDismissRequest = { if (!loading) onDismiss() },
        confirmButton = {
            val created = createdId
            if (created != null) {
                // The dialog closes only through the caller's onCreated.
                TextButton(onClick = { onCreated(created) }) { Text(stringResource(android.R.string.ok)) }
            } else TextButton(enabled = !loading, onClick = {
                val chosen = customer
                if (chosen == null) {
                    // No request is sent until a machine is chosen.
                    error = context.getString(R.string.work_select_customer_required)
                    return@TextButton
                }
                scope.launch {
                    loading = true
                    error = null
                    // Blank email or phone is sent as null. Code and details are sent as typed,
                    // even when empty.
                    repository.createRequest(
                        token,
                        chosen.id,
                        code,
                        details,
                        email.ifBlank { null },
                        phone.ifBlank { null },
                        available
                    ).onSuccess {
                        // A non-null createdId puts the dialog in its done state: the form and
                        // Cancel are hidden and the confirm button becomes OK.
                        createdId = it.id
                        error = null
                    }.onFailure {
                        error = workOrderError(context, it)
                    }
                    loading = false
                }
            }) { Text(stringResource(R.string.work_create)) }
        },
        dismissButton = {
            if (createdId == null) TextButton(onClick = onDismiss, enabled = !loading) { Text("Cancel") }
        },
        title = { Text(stringResource(R.string.work_new)) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.heightIn(max = 530.dp).verticalScroll(rememberScrollState())
            ) {
                Text(stringResource(R.string.work_operator_notice), style = MaterialTheme.typography.bodySmall)
                if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                createdId?.let { Text(stringResource(R.string.work_created, it), color = MaterialTheme.colorScheme.primary) }
                // Hiding the form after success stops the same request from being submitted twice.
                if (createdId == null) {
                OutlinedTextField(query, { query = it }, label = { Text(stringResource(R.string.work_customer_owner)) }, modifier = Modifier.fillMaxWidth())
                // The chosen machine stays shown even when it no longer matches the search.
                customer?.let { Text("\u2713 ${it.serial} \u00b7 ${it.label}") }
                // Machines matching the search by serial or label.
                LazyColumn(Modifier.heightIn(max = 150.dp)) {
                    // The search is a case-insensitive substring of "serial label", so a blank
                    // query matches every machine. For example, "x 1" matches serial "AX" with
                    // label "1B". Only the first 50 matches are listed.
                    items(machines.filter { "${it.serial} ${it.label}".contains(query, true) }.take(50), key = { it.id }) { machine ->
                        TextButton(onClick = { customer = machine }, enabled = !loading, modifier = Modifier.fillMaxWidth()) {
                            Text("${machine.serial} \u00b7 ${machine.label}")
                        }
                    }
                }
                // Longer input, pasted text included, is cut to 50 characters rather than
                // rejected. The fields below are cut the same way at 4000, 254 and 100.
                OutlinedTextField(code, { code = it.take(50) }, label = { Text("Code") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(details, { details = it.take(4000) }, label = { Text("Issue details") }, minLines = 3, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(email, { email = it.take(254) }, label = { Text("Email") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(phone, { phone = it.take(100) }, label = { Text("Phone") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                Row {
                    // Only this control and the machine buttons are disabled while a request is
                    // running; the text fields stay editable.
                    Checkbox(available, { available = it }, enabled = !loading)
                    Text(stringResource(R.string.work_contact_available))
                }
                }
            }
        }
    )
}
