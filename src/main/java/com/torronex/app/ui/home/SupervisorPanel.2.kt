package com.torronex.app.ui.home

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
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

@Composable
fun SupervisorPanel(token: String, orderId: Int) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // All panel state is reset when the token changes.
    val repository = remember(token) { OperationsRepository() }
    var open by remember(token) { mutableStateOf(false) }
    var snapshot by remember(token) { mutableStateOf<SupervisorSnapshot?>(null) }
    var error by remember(token) { mutableStateOf<String?>(null) }
    var busy by remember(token) { mutableStateOf(false) }
    var serial by remember(token) { mutableStateOf("") }
    var technician by remember(token) { mutableStateOf("") }
    var priority by remember(token) { mutableStateOf("") }
    var hold by remember(token) { mutableStateOf("") }
    var age by remember(token) { mutableStateOf("") }
    // Only the status filter starts filled in. Every other filter starts as an empty string.
    var status by remember(token) { mutableStateOf("active") }
    var selectedStatus by remember(token) { mutableStateOf<RequestStatus?>(null) }
    var selectedItem by remember(token) { mutableStateOf<SupervisorItem?>(null) }
    var newPriority by remember(token) { mutableStateOf("normal") }
    var note by remember(token) { mutableStateOf("") }

    fun refresh() {
        // A call made while a request is running is dropped, not queued, so a later filter change
        // needs another search.
        if (busy) return
        busy = true; error = null
        scope.launch {
            try {
                repository.supervisor(token, serial, technician, priority, hold, age, status)
                    .onSuccess { snapshot = it }
                    .onFailure { error = workOrderError(context, it) }
            } finally { busy = false }
        }
    }

    // Opening the panel searches again with the current filters, which stay in place across close
    // and reopen until the token changes.
    OutlinedButton(onClick = { open = true; refresh() }, modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp)) { Text(stringResource(R.string.ops_supervisor)) }
    if (open) AlertDialog(onDismissRequest = { open = false }, confirmButton = {
        TextButton(onClick = { open = false }) { Text(stringResource(R.string.common_cancel)) }
    }, title = { Text(stringResource(R.string.ops_supervisor)) }, text = {
        Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(serial, { serial = it }, modifier = Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.ops_filter_serial)) }, singleLine = true)
            OutlinedTextField(technician, { technician = it }, modifier = Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.ops_filter_technician)) }, singleLine = true)
            OutlinedTextField(priority, { priority = it }, modifier = Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.ops_filter_priority)) }, singleLine = true)
            OutlinedTextField(hold, { hold = it }, modifier = Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.ops_filter_hold)) }, singleLine = true)
            OutlinedTextField(age, { age = it }, modifier = Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.ops_filter_age)) }, singleLine = true)
            OutlinedTextField(status, { status = it }, modifier = Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.ops_filter_status)) }, singleLine = true)
            Button(onClick = { refresh() }, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.ops_search)) }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // A null snapshot shows no rows. A failed search keeps the previous rows and shows the
            // error above them.
            snapshot?.items.orEmpty().forEach { item ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = { selectedStatus = item.request }, modifier = Modifier.weight(1f)) { Text(item.request.requestNumber) }
                    // The dialog starts from the item's current priority with an empty note, so
                    // values from an earlier edit never carry over.
                    TextButton(onClick = { newPriority = item.request.priority; note = ""; selectedItem = item }, enabled = !busy) { Text(stringResource(R.string.ops_filter_priority)) }
                }
            }
        }
    })
    // Outside taps do not close the dialog while a save is running, and the cancel button is
    // disabled too, so the save result always finds the dialog open.
    selectedItem?.let { item ->
        AlertDialog(onDismissRequest = { if (!busy) selectedItem = null }, confirmButton = {
            Button(onClick = {
                busy = true; error = null
                scope.launch {
                    // busy is cleared in finally before the result is handled, so the refresh() on
                    // success is not dropped by its own busy guard.
                    val result = try { repository.updatePriority(token, item.request.id, newPriority, note) } finally { busy = false }
                    // On failure the priority dialog stays open and shows the error, so the user
                    // can retry or cancel.
                    result.onSuccess { selectedItem = null; refresh() }
                        .onFailure { error = workOrderError(context, it) }
                }
            }, enabled = !busy) { Text(stringResource(R.string.common_save)) }
        }, dismissButton = { TextButton(onClick = { selectedItem = null }, enabled = !busy) { Text(stringResource(R.string.common_cancel)) } }, title = { Text(stringResource(R.string.ops_supervisor_priority)) }, text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(item.request.requestNumber)
                OperationChoice(stringResource(R.string.ops_filter_priority), newPriority, listOf("normal" to stringResource(R.string.ops_priority_normal), "high" to stringResource(R.string.ops_priority_high), "urgent" to stringResource(R.string.ops_priority_urgent))) { newPriority = it }
                // Input past 2000 characters is cut off at that length, including pasted text.
                OutlinedTextField(note, { note = it.take(2000) }, modifier = Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.ops_note)) }, minLines = 3)
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        })
    }
    // Changes made in the work order dialog reload the list so the rows match the server.
    selectedStatus?.let { WorkOrderDialog(token, it, canManage = true, currentUserId = orderId, managerMode = true, onChanged = { refresh() }) { selectedStatus = null } }
}

@Composable
fun OperationChoice(title: String, selected: String, choices: List<Pair<String, String>>, onChange: (String) -> Unit) {
    var expanded by remember { mutableStateOf(false) }
    Box {
        // If selected matches no choice key, the button shows only the title followed by an empty
        // value.
        OutlinedButton(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth()) { Text("$title: ${choices.firstOrNull { it.first == selected }?.second.orEmpty()}") }
        DropdownMenu(expanded, { expanded = false }) { choices.forEach { DropdownMenuItem(text = { Text(it.second) }, onClick = { expanded = false; onChange(it.first) }) } }
    }
}
