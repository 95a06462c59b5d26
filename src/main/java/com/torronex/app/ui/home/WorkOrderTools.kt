/*
 * Gives staff a button that opens a work-request tools dialog, plus dialogs for creating a request
 * by hand and for working on one request. StaffWorkOrderTools owns the dialog flags and the
 * request list and passes their state holders to StaffWorkOrderToolsContent. It reloads the list
 * through refresh when the dialog opens, after a manual create and whenever a request changes.
 * ManualRequestDialog loads the machine list when it first appears and again whenever the token
 * changes, and it holds the form fields. It hands those state holders to ManualRequestButton,
 * which checks them and sends the create call; on success the form gives way to the new id and an
 * OK button.
 */
package com.torronex.app.ui.home

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import com.torronex.app.data.RequestRepository
import com.torronex.app.data.WorkOrderRepository
import com.torronex.app.data.model.RequestStatus
import com.torronex.app.data.model.StaffMachine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The repository is remembered, so the same instance is passed to both child dialogs across
 * recompositions.
 */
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
    // Keyed on token, so all of this state starts over when the token changes. The states are
    // shared with StaffWorkOrderToolsContent, which reads and writes them.
    val openState = remember(token) { mutableStateOf(false) }
    val loadingState = remember(token) { mutableStateOf(false) }
    val errorState = remember(token) { mutableStateOf<String?>(null) }
    val requestsState = remember(token) { mutableStateOf(emptyList<RequestStatus>()) }
    val showCreateState = remember(token) { mutableStateOf(false) }
    val selectedState = remember(token) { mutableStateOf<RequestStatus?>(null) }
    var open by openState
    var loading by loadingState
    var error by errorState
    var requests by requestsState
    var showCreate by showCreateState
    var selected by selectedState

    // Loads open and closed requests together, dropping duplicates by id.
    fun refresh() {
        // Drops a second call while a load is running, such as a quick second tap on the open
        // button; the call is not queued.
        if (loading) return
        loading = true; error = null
        scope.launch {
            try {
                val requestRepository = RequestRepository()
                // Both lists load one after the other in the same coroutine, and each result is
                // checked separately below.
                val board = requestRepository.board(token)
                val closed = requestRepository.closed(token)
                // If either load fails, the error shows, but the other list's rows still appear
                // because the failed part counts as empty.
                if (board.isFailure || closed.isFailure) error = context.getString(R.string.work_network_error)
                // distinctBy keeps the first copy it meets, so board entries win: board ids 1,2
                // and closed ids 2,3 give 1,2,3 with the board's copy of 2.
                requests = (board.getOrNull().orEmpty() + closed.getOrNull().orEmpty()).distinctBy { it.id }
            } finally {
                // Runs even if a load throws, since a stuck true value would make the guard above
                // ignore every later refresh.
                loading = false
            }
        }
    }

    // Every tap opens the dialog and reloads, so reopening shows fresh data.
    OutlinedButton(onClick = { open = true; refresh() }, modifier = modifier) { Text(stringResource(R.string.work_nav)) }
    if (open) {
        // Closing only hides the dialog; the list and any selection stay in state.
        AlertDialog(
            onDismissRequest = { open = false },
            confirmButton = { TextButton(onClick = { open = false }) { Text("Close") } },
            title = { Text(stringResource(R.string.work_tools)) },
            text = { StaffWorkOrderToolsContent(showCreateState, openState, requestsState, selectedState, loadingState, errorState) }
        )
    }
    // showCreate is set from inside the tools content through the shared state holder.
    if (showCreate) {
        // The new id is ignored here: the form closes, the tools dialog reopens and a reload
        // brings the new request into the list.
        ManualRequestDialog(token, repository, { showCreate = false }, { _ -> showCreate = false; open = true; refresh() })
    }
    // A non-null selection opens the request dialog, and clearing it on dismiss closes that
    // dialog.
    selected?.let { request ->
        WorkOrderDialog(token, request, true, currentStaffId, adminOverride, repository, onChanged = { refresh() }, onDismiss = { selected = null })
    }
}

/**
 * Manual create form; it stays open after success until the caller reacts to onCreated.
 */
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
    val selected = remember(token) { mutableStateOf<StaffMachine?>(null) }
    // customer is the same state as selected, so the check-mark line always shows the machine
    // picked in the list.
    var customer by selected
    var query by remember(token) { mutableStateOf("") }
    // The create button reads and writes these states; the form below uses them as plain values.
    val codeState = remember(token) { mutableStateOf("") }
    var code by codeState
    val description = remember(token) { mutableStateOf("") }
    var details by description
    val emailState = remember(token) { mutableStateOf("") }
    var email by emailState
    val phoneState = remember(token) { mutableStateOf("") }
    var phone by phoneState
    val availableState = remember(token) { mutableStateOf(false) }
    var available by availableState
    // Starts true, so create, cancel and outside dismiss stay blocked until the machine load below
    // has finished.
    val busy = remember(token) { mutableStateOf(true) }
    var loading by busy
    val errorState = remember(token) { mutableStateOf<String?>(null) }
    var error by errorState
    val createdState = remember(token) { mutableStateOf<Int?>(null) }
    val createdId by createdState

    LaunchedEffect(token) {
        // A failed load leaves the machine list empty and shows the error; the form still appears.
        repository.machines(token).onSuccess { machines = it }.onFailure {
            error = workOrderError(context, it)
        }
        // Cleared after success or failure alike, which is what enables the buttons.
        loading = false
    }
    AlertDialog(
        onDismissRequest = { if (!loading) onDismiss() },
        confirmButton = {
            ManualRequestButton(
                onCreated, createdState, selected, description, emailState, phoneState, errorState, context, busy,
                scope, repository, token, codeState, availableState,
            )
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
                // After a create, the new id is shown and the form below is hidden, so the same
                // data can't be sent twice from this dialog.
                createdId?.let { Text(stringResource(R.string.work_created, it), color = MaterialTheme.colorScheme.primary) }
                if (createdId == null) {
                OutlinedTextField(query, { query = it }, label = { Text(stringResource(R.string.work_customer_owner)) }, modifier = Modifier.fillMaxWidth())
                customer?.let { Text("\u2713 ${it.serial} \u00b7 ${it.label}") }
                // Machines matching the search by serial or label.
                LazyColumn(Modifier.heightIn(max = 150.dp)) {
                    // The match ignores case, e.g. query "ab" finds serial "XAB1". An empty query
                    // matches every machine, and only the first 50 matches are listed.
                    val matches = machines.filter { "${it.serial} ${it.label}".contains(query, true) }.take(50)
                    // Rows are keyed by machine id so each row keeps its identity as the filter
                    // changes.
                    items(matches.size, key = { index -> matches[index].id }) { index ->
                        ManualMachineItem(matches, selected, busy, index)
                    }
                }
                // Input beyond the cap is cut off, e.g. pasting 60 characters keeps the first 50;
                // the other fields cap at 4000, 254 and 100.
                OutlinedTextField(code, { code = it.take(50) }, label = { Text("Code") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(details, { details = it.take(4000) }, label = { Text("Issue details") }, minLines = 3, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(email, { email = it.take(254) }, label = { Text("Email") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(phone, { phone = it.take(100) }, label = { Text("Phone") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                Row {
                    // Only this checkbox is disabled while loading; the text fields stay editable.
                    Checkbox(available, { available = it }, enabled = !loading)
                    Text(stringResource(R.string.work_contact_available))
                }
                }
            }
        }
    )
}

/** Button slot for creating a work request from manual data. */
@Composable
private fun ManualRequestButton(
    onCreated: (Int) -> Unit,
    createdId: MutableState<Int?>,
    selected: MutableState<StaffMachine?>,
    description: MutableState<String>,
    email: MutableState<String>,
    phone: MutableState<String>,
    error: MutableState<String?>,
    context: Context,
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    repository: WorkOrderRepository,
    token: String,
    code: MutableState<String>,
    available: MutableState<Boolean>,
) {
    // Once a create has succeeded, this slot becomes an OK button that passes the new id to the
    // caller.
    if (createdId.value != null) {
        TextButton(onClick = { onCreated(createdId.value!!) }) { Text(stringResource(android.R.string.ok)) }
    } else {
        Button(
            onClick = {
                // No request is sent until a machine is chosen, the details are filled in and
                // an email or a phone is given.
                if (selected.value == null ||
                    description.value.isBlank() ||
                    (email.value.isBlank() && phone.value.isBlank())
                ) {
                    // The check fails without calling the repository and leaves busy as it is.
                    error.value = context.getString(R.string.work_manual_required)
                    return@Button
                }
                busy.value = true
                error.value = null
                scope.launch {
                    // Every value is read at click time from the shared states, so the request
                    // sends whatever the form holds at that moment.
                    try {
                        val result = repository.create(
                            token,
                            selected.value!!.serial,
                            code.value,
                            description.value,
                            email.value,
                            phone.value,
                            available.value,
                        )
                        // Storing the id switches both this button and the dialog body to their
                        // created state.
                        result.onSuccess { created -> createdId.value = created }
                        result.onFailure { error.value = workOrderError(context, it) }
                    } finally {
                        // Runs even if create throws, so the button is enabled again for a retry.
                        busy.value = false
                    }
                }
            },
            enabled = !busy.value,
        ) { Text(stringResource(R.string.work_create)) }
    }
}
