package com.torronex.app.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.torronex.app.R
import com.torronex.app.data.RequestTransfer
import com.torronex.app.data.RequestTransferApi
import com.torronex.app.data.RequestTransferRepository
import com.torronex.app.data.TransferTargets
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Transfer inbox button for a request. Opens a dialog listing transfers to answer and lets this
 * request be sent to a group or to a specific user. Polls the inbox while the screen is resumed.
 */
@Composable
fun RequestTransferPanel(
    token: String,
    requestId: Int,
    repository: RequestTransferRepository = RequestTransferRepository(),
    modifier: Modifier = Modifier,
) {
    var open by remember(token) { mutableStateOf(false) }
    var items by remember(token) { mutableStateOf<List<RequestTransfer>>(emptyList()) }
    var error by remember(token) { mutableStateOf<String?>(null) }
    // Unlike the other state here, busy is not keyed to the token, so it carries over when the
    // token changes.
    var busy by remember { mutableStateOf(false) }
    var composing by remember(token) { mutableStateOf(false) }
    var targets by remember(token) { mutableStateOf<TransferTargets?>(null) }
    var groupIndex by remember(token) { mutableStateOf<Int?>(null) }
    var userIndex by remember(token) { mutableStateOf<Int?>(null) }
    var byUser by remember(token) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    suspend fun refresh() {
        // A successful load replaces the whole list. Failures are shown only while the dialog is
        // open, so errors from background polls stay silent.
        repository.list(token).onSuccess { items = it }
            .onFailure { e -> if (open) error = e.message }
    }

    // Only hit the network while the screen is resumed.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Seeded from the current state so the first poll doesn't wait for a lifecycle event to
    // arrive.
    var resumed by remember(lifecycle) {
        mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    // Every lifecycle event re-reads the state. The observer is removed when the lifecycle changes
    // or this leaves composition.
    androidx.compose.runtime.DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, _ ->
            resumed = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    // Poll the inbox so an incoming transfer badges the button and lands when this screen is open.
    LaunchedEffect(token) {
        // Starts each token with an empty inbox so the badge never counts the previous token's
        // transfers.
        items = emptyList()
        // Runs until the effect is cancelled by a token change or by leaving composition. While
        // paused it only sleeps, so a resume is picked up within about 5 seconds.
        while (true) {
            if (resumed) refresh()
            delay(5_000L)
        }
    }

    fun openAndLoad() {
        open = true; error = null
        scope.launch { refresh() }
    }

    // Counts every pending transfer, whether or not this user is the recipient.
    val pending = items.count { it.status == "pending" }
    FilledTonalButton(
        onClick = { openAndLoad() },
        modifier = modifier.padding(8.dp),
    ) {
        // The count is appended only when non-zero. For example, 3 pending gives " (3)".
        Text(stringResource(R.string.transfer_inbox) + if (pending > 0) " ($pending)" else "")
    }

    // Everything below is composed only while the dialog is open.
    if (!open) return

    fun respond(transfer: RequestTransfer, action: String) {
        // busy is set before launching, so a second tap in the same frame is rejected.
        if (busy) return
        busy = true
        scope.launch {
            error = null
            repository.respond(token, transfer, action).onFailure { error = it.message }
            // Reloads even after a failure so the list matches the server, and clears busy only
            // after that reload.
            refresh()
            busy = false
        }
    }

    // Dismissal is ignored while a request is in flight.
    AlertDialog(
        onDismissRequest = { if (!busy) open = false },
        confirmButton = {
            if (!composing) {
                // A new transfer always starts in group mode with nothing selected.
                TextButton(
                    onClick = { composing = true; groupIndex = null; userIndex = null; byUser = false; error = null },
                    enabled = !busy,
                ) { Text(stringResource(R.string.transfer_new)) }
            }
        },
        dismissButton = {
            if (composing) {
                TextButton(onClick = { composing = false; error = null }, enabled = !busy) {
                    Text(stringResource(R.string.action_cancel))
                }
            }
        },
        title = { Text(stringResource(if (composing) R.string.transfer_new else R.string.transfer_inbox)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                when {
                    composing -> {
                        // Choose between a group and a specific person, as two big choices.
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Each tap refetches targets. On failure, targets keeps its previous
                            // value.
                            FilledTonalButton(
                                onClick = {
                                    byUser = false
                                    scope.launch {
                                        busy = true; error = null
                                        repository.targets(token).onSuccess { targets = it }
                                            .onFailure { error = it.message }
                                        busy = false
                                    }
                                },
                                modifier = Modifier.weight(1f),
                            ) { Text(stringResource(R.string.transfer_by_group)) }
                            Button(
                                onClick = {
                                    byUser = true
                                    scope.launch {
                                        busy = true; error = null
                                        repository.targets(token).onSuccess { targets = it }
                                            .onFailure { error = it.message }
                                        busy = false
                                    }
                                },
                                modifier = Modifier.weight(1f),
                            ) { Text(stringResource(R.string.transfer_by_person)) }
                        }
                        // Pick the destination.
                        val labels = if (byUser) {
                            // Empty until targets load. Label positions match the targets lists,
                            // so an index picked here is resolved against the same list when
                            // sending.
                            targets?.users?.map { it.displayName } ?: emptyList()
                        } else {
                            targets?.groups?.map { it.name } ?: emptyList()
                        }
                        // Each mode keeps its own index, so switching modes keeps the other mode's
                        // choice.
                        val selected = if (byUser) userIndex else groupIndex
                        // Tapping the summary clears the choice for the current mode.
                        OutlinedButton(
                            onClick = { if (byUser) { userIndex = null } else { groupIndex = null } },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            // With no choice, -1 makes getOrNull return null and the prompt is
                            // shown instead.
                            Text(
                                labels.getOrNull(selected ?: -1)
                                    ?: stringResource(if (byUser) R.string.transfer_pick_user else R.string.transfer_pick_group),
                            )
                        }
                        // Options listed as buttons; tapping one selects it.
                        Column(Modifier.fillMaxWidth()) {
                            labels.forEachIndexed { i, label ->
                                OutlinedButton(
                                    onClick = { if (byUser) { userIndex = i } else { groupIndex = i } },
                                    modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                                ) { Text(label.ifBlank { "—" }) }
                            }
                            if (labels.isEmpty()) Text(stringResource(R.string.transfer_empty))
                        }
                        TextButton(
                            onClick = {
                                val t = targets ?: return@TextButton
                                val body = if (byUser) {
                                    // Sending does nothing if targets changed so that the index no
                                    // longer exists.
                                    val u = t.users.getOrNull(userIndex ?: -1) ?: return@TextButton
                                    RequestTransferApi.TransferCreateDto(toUserPid = u.pid)
                                } else {
                                    val g = t.groups.getOrNull(groupIndex ?: -1) ?: return@TextButton
                                    RequestTransferApi.TransferCreateDto(toGroup = g)
                                }
                                busy = true
                                scope.launch {
                                    error = null
                                    // On success the compose view closes and the inbox reloads. On
                                    // failure the choice is kept so the send can be retried.
                                    repository.create(token, requestId, body)
                                        .onSuccess {
                                            composing = false; groupIndex = null; userIndex = null
                                            refresh()
                                        }
                                        .onFailure { error = it.message }
                                    busy = false
                                }
                            },
                            enabled = selected != null && !busy,
                        ) { Text(stringResource(R.string.transfer_send)) }
                    }
                }

                // Hidden while composing, since the compose area shows its own empty message.
                if (items.isEmpty() && !composing) Text(stringResource(R.string.transfer_empty))
                items.forEach { t ->
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(10.dp)) {
                            Text(t.title, style = MaterialTheme.typography.titleSmall)
                            Text("${t.typeLabel} · ${t.priorityLabel}", style = MaterialTheme.typography.bodySmall)
                            Text(t.description)
                            if (t.note.isNotBlank()) Text("“${t.note}”", style = MaterialTheme.typography.bodySmall)
                            Spacer(Modifier.heightIn(min = 4.dp))
                            when {
                                // Actions appear only for pending transfers addressed to this
                                // user. Everything else shows its status label.
                                t.status == "pending" && t.iAmRecipient -> Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                    Button(enabled = !busy, onClick = { respond(t, "accept") }) {
                                        Text(stringResource(R.string.transfer_accept))
                                    }
                                    OutlinedButton(enabled = !busy, onClick = { respond(t, "forward") }) {
                                        Text(stringResource(R.string.transfer_forward))
                                    }
                                    OutlinedButton(enabled = !busy, onClick = { respond(t, "reject") }) {
                                        Text(stringResource(R.string.transfer_reject))
                                    }
                                }
                                else -> Text(t.statusLabel, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
                // Shows whichever operation failed last, because each operation clears the error
                // before it runs.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}
