/*
 * Renders a ticket board in Compose. CwDashboardTab shows a spinner until a board arrives, then
 * builds one scrolling list with a pool section followed by an assigned section, one card per
 * ticket. No state is held here. Every button only forwards a ticket id or the whole ticket to a
 * callback the caller supplies. Assigned cards also pass the token and the ticket's id and serial
 * to CwCockpitButton, and the private composables at the end each turn one string resource into a
 * label.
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
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.torronex.app.R
import com.torronex.app.data.model.CwTicket
import com.torronex.app.data.model.CwTicketBoard

/**
 * Callbacks typed (Int) receive ticket.id, while those typed (CwTicket) receive the whole ticket.
 * The modifier goes to either the spinner box or the list, whichever is shown.
 */
@Composable
fun CwDashboardTab(
    board: CwTicketBoard?,
    token: String,
    onTake: (Int) -> Unit,
    onNote: (Int) -> Unit,
    onTime: (Int) -> Unit,
    onClose: (Int) -> Unit,
    onHistory: (CwTicket) -> Unit,
    onAudio: (CwTicket) -> Unit,
    onVideo: (CwTicket) -> Unit,
    modifier: Modifier = Modifier
) {
    // A null board is treated as not yet loaded. The whole area shows a centred spinner and no
    // list is built.
    if (board == null) {
        Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        // Returning here lets Kotlin smart-cast board to non-null for all of the list code below.
        return
    }
    LazyColumn(
        modifier = modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The offline banner becomes the first item only when bridgeOk is false. Both sections
        // still render from whatever lists the board holds.
        if (!board.bridgeOk) {
            item { Disconnected() }
        }

        item {
            // The header shows pool.size, so an empty pool still gets a header reading a count of
            // 0.
            Text(
                stringResource(R.string.tech_cw_pool, board.pool.size),
                fontWeight = FontWeight.Bold
            )
        }
        // Keys carry a section prefix, so an id found in both pool and assigned does not give
        // LazyColumn duplicate keys, which it rejects with an exception.
        items(board.pool, key = { "pool-${it.id}" }) { ticket ->
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp)) {
                    Text("#${ticket.id} · ${ticket.summary}", fontWeight = FontWeight.Bold)
                    // Blank fields are dropped before joining, so no empty segment or doubled
                    // separator appears. For example, "A", "" and "B" give "A · B".
                    Text(
                        listOf(ticket.company, ticket.board, ticket.status)
                            .filter { it.isNotBlank() }
                            .joinToString(" · "),
                        style = MaterialTheme.typography.bodySmall
                    )
                    Button(
                        onClick = { onTake(ticket.id) },
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
                    ) { CwTakeUnavailable() }
                }
            }
        }

        item {
            Text(
                stringResource(R.string.tech_cw_assigned, board.assigned.size),
                modifier = Modifier.padding(top = 10.dp),
                fontWeight = FontWeight.Bold
            )
        }
        // The unmapped hint sits between the assigned header and its cards whenever mapped is
        // false, even if assigned is empty.
        if (!board.mapped) {
            item { CwPersonUnmappedHint() }
        }
        items(board.assigned, key = { "assigned-${it.id}" }) { ticket ->
            AssignedCwTicketCard(ticket, onNote, onTime, onClose, onHistory, onAudio, onVideo, token)
        }
        // The empty message appears only when both lists are empty. It comes after both headers,
        // which still show counts of 0.
        if (board.pool.isEmpty() && board.assigned.isEmpty()) {
            item { CwBoardEmpty() }
        }
    }
}

/**
 * Shows the same meta line as a pool card with owner appended, and forwards each callback
 * unchanged.
 */
@Composable
fun AssignedCwTicketCard(
    ticket: CwTicket,
    onNote: (Int) -> Unit,
    onTime: (Int) -> Unit,
    onClose: (Int) -> Unit,
    onHistory: (CwTicket) -> Unit,
    onAudio: (CwTicket) -> Unit,
    onVideo: (CwTicket) -> Unit,
    token: String
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp)) {
            Text("🎫 #${ticket.id} · ${ticket.summary}", fontWeight = FontWeight.Bold)
            Text(
                listOf(ticket.company, ticket.board, ticket.status, ticket.owner)
                    .filter { it.isNotBlank() }
                    .joinToString(" · "),
                style = MaterialTheme.typography.bodySmall
            )

            // The cockpit button gets the token, id and serial even when the serial is blank.
            CwCockpitButton(token, ticket.id, ticket.serial)

            // Assisted sessions need a device serial
            Button(
                onClick = { onVideo(ticket) },
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                enabled = ticket.serial.isNotBlank()
            ) { CwAssistedUnavailable() }
            // Follows the same serial rule as the video button above. Compose does not run onClick
            // while a button is disabled, so onAudio never receives a ticket with a blank serial.
            OutlinedButton(
                onClick = { onAudio(ticket) },
                modifier = Modifier.fillMaxWidth(),
                enabled = ticket.serial.isNotBlank()
            ) { CwAudioAssistUnavailable() }

            // weight(1f) on both buttons splits the width left after the 6 dp gap equally between
            // note and time.
            Row(
                Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                OutlinedButton(
                    onClick = { onNote(ticket.id) },
                    modifier = Modifier.weight(1f)
                ) { CwAddNote() }
                OutlinedButton(
                    onClick = { onTime(ticket.id) },
                    modifier = Modifier.weight(1f)
                ) { CwAddTime() }
            }
            // History receives the whole ticket, while the close button below passes only the id.
            OutlinedButton(
                onClick = { onHistory(ticket) },
                modifier = Modifier.fillMaxWidth()
            ) { CwHistoryCount() }
            TextButton(
                onClick = { onClose(ticket.id) },
                modifier = Modifier.fillMaxWidth()
            ) { CwReleaseTakeUnavailable() }
        }
    }
}

// Labels of the CW board and its ticket cards.
@Composable
private fun Disconnected() = Text(stringResource(R.string.tech_cw_offline), color = MaterialTheme.colorScheme.error)

@Composable
private fun CwTakeUnavailable() = Text(stringResource(R.string.tech_cw_take))

@Composable
private fun CwPersonUnmappedHint() = Text(stringResource(R.string.tech_cw_not_mapped), style = MaterialTheme.typography.bodySmall)

@Composable
private fun CwBoardEmpty() = Text(stringResource(R.string.tech_cw_empty))

@Composable
private fun CwAssistedUnavailable() = Text(stringResource(R.string.tech_cw_contact_video))

@Composable
private fun CwAudioAssistUnavailable() = Text(stringResource(R.string.tech_cw_contact_audio))

@Composable
private fun CwAddNote() = Text(stringResource(R.string.tech_cw_add_note))

@Composable
private fun CwAddTime() = Text(stringResource(R.string.tech_cw_add_time))

@Composable
private fun CwHistoryCount() = Text(stringResource(R.string.tech_machine_history))

/**
 * Like every label here, the text is read from string resources, so it follows the app's current
 * locale.
 */
@Composable
private fun CwReleaseTakeUnavailable() = Text(stringResource(R.string.tech_cw_close))
