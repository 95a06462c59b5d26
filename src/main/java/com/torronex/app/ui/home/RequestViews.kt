/*
 * Two Compose screens list help requests for a technician. RequestsDashboardTab shows active
 * requests and, below them, assigned tickets, passing each row's actions straight to the caller's
 * callbacks. ClosedRequestsTab shows closed requests under a pair of date-range buttons. The from
 * and to values belong to the caller. This tab only opens a shared DatePickerDialog, remembering
 * in pickerTarget which end is being edited, and reports the chosen date through onFrom or onTo.
 * The list itself is whatever the caller passes in.
 */
package com.torronex.app.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.torronex.app.R
import com.torronex.app.data.model.CwTicket
import com.torronex.app.data.model.RequestStatus
import java.time.Instant
import java.time.ZoneOffset

@Composable
fun RequestsDashboardTab(requests: List<RequestStatus>, assignedTickets: List<CwTicket>,
    onTake: (Int) -> Unit, onVideo: (Int) -> Unit, onAudio: (Int) -> Unit, onJoin: (Int) -> Unit,
    onTransfer: (RequestStatus) -> Unit,
    onCwNote: (Int) -> Unit, onCwTime: (Int) -> Unit, onCwClose: (Int) -> Unit,
    onCwHistory: (CwTicket) -> Unit,
    onCwAudio: (CwTicket) -> Unit,
    onCwVideo: (CwTicket) -> Unit,
    onWork: (RequestStatus) -> Unit,
    token: String,
    modifier: Modifier = Modifier) {
    // The empty message appears only when both lists are empty. The early return skips building
    // the LazyColumn.
    if (requests.isEmpty() && assignedTickets.isEmpty()) {
        Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(stringResource(R.string.tech_no_active_work)) }
        return
    }
    LazyColumn(modifier = modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        items(requests.size, key = RequestsItemsKey({ it.id }, requests), contentType = RequestsItemsDefaultContentType) { idx ->
            RequestItem(
                request = requests[idx],
                onWork = onWork,
                onTake = onTake,
                onAudio = onAudio,
                onVideo = onVideo,
                onTransfer = onTransfer,
                onJoin = onJoin,
            )
        }
        // The header and the ticket cards are added only when there is at least one assigned
        // ticket. The "active-cw-" prefix keeps these keys apart from the request rows, since keys
        // must be unique across the whole LazyColumn.
        if (assignedTickets.isNotEmpty()) {
            item { AssignedTicketsItem(assignedTickets) }
            items(assignedTickets.size, key = { "active-cw-${assignedTickets[it].id}" }) { idx ->
                AssignedCwTicketCard(
                    ticket = assignedTickets[idx],
                    onNote = onCwNote,
                    onTime = onCwTime,
                    onClose = onCwClose,
                    onHistory = onCwHistory,
                    onAudio = onCwAudio,
                    onVideo = onCwVideo,
                    token = token,
                )
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ClosedRequestsTab(requests: List<RequestStatus>, from: String, to: String, onFrom: (String) -> Unit, onTo: (String) -> Unit, onClear: () -> Unit, onWork: (RequestStatus) -> Unit, modifier: Modifier = Modifier) {
    // A null target means no dialog is shown. "from" or "to" decides which callback receives the
    // confirmed date. Both ends share one pickerState, so reopening the dialog shows the last date
    // picked for either end.
    var pickerTarget by remember { mutableStateOf<String?>(null) }
    val pickerState = rememberDatePickerState()
    // If a target is selected, show DatePickerDialog
    pickerTarget?.let { target ->
        DatePickerDialog(
            onDismissRequest = { pickerTarget = null },
            confirmButton = {
                TextButton(onClick = {
                    pickerState.selectedDateMillis?.let { ms ->
                        val date = Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC).toLocalDate()
                        // The picker reports the selected day as milliseconds at midnight UTC.
                        // Reading it in UTC keeps the same calendar day, where a local zone west
                        // of UTC would move it back one day.
                        val formatted = date.toString() // yyyy-MM-dd
                        // Confirming with no day selected just closes the dialog. A target other
                        // than "from" or "to" calls neither callback.
                        when (target) {
                            "from" -> onFrom(formatted)
                            "to" -> onTo(formatted)
                        }
                    }
                    pickerTarget = null
                }) { Text(stringResource(R.string.tech_cw_save)) }
            },
            dismissButton = { TextButton(onClick = { pickerTarget = null }) { Text(stringResource(R.string.cancel)) } }
        ) { DatePicker(state = pickerState) }
    }
    Column(modifier = modifier.padding(12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // A blank bound shows its placeholder label instead. The equal weights split the row
            // evenly between the two buttons.
            OutlinedButton(onClick = { pickerTarget = "from" }, modifier = Modifier.weight(1f)) { Text("📅 ${from.ifBlank { stringResource(R.string.tech_closed_from) }}") }
            OutlinedButton(onClick = { pickerTarget = "to" }, modifier = Modifier.weight(1f)) { Text("📅 ${to.ifBlank { stringResource(R.string.tech_closed_to) }}") }
        }
        // The clear action is offered only while at least one bound is set.
        if (from.isNotBlank() || to.isNotBlank()) {
            TextButton(onClick = onClear, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.tech_closed_clear_dates)) }
        }
        if (requests.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(stringResource(R.string.tech_closed_empty)) }
        } else {
            // weight(1f) gives the list the height left below the buttons, so it scrolls inside
            // the Column instead of pushing past it.
            LazyColumn(modifier = Modifier.weight(1f).padding(top = 6.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The "closed-" prefix keys rows by request id, so rows keep their identity when
                // the date filter changes the list.
                items(requests.size, key = ItemKey({ "closed-${(it as RequestStatus).id}" }, requests), contentType = ItemContentType(NullItemContentType, requests)) { idx ->
                    // A closed request gets no take, call or transfer actions, only the work log.
                    RequestItem(requests[idx], onWork, {}, {}, {}, {}, {})
                }
            }
        }
    }
}
