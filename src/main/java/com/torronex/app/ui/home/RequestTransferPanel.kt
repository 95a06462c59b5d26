/*
 * Shows a transfer inbox button whose label counts pending incoming transfers, and opens a dialog
 * that either lists recent transfers or lets the technician pick one of their own requests and a
 * colleague to send it to. A polling loop refreshes the shared list every five seconds, but only
 * while the lifecycle is resumed. The dialog and card composables share the same MutableState
 * holders for items, error, busy, open and selection, so a change made in one shows in all of
 * them. The busy flag serialises network actions: it is set before each launch and cleared when
 * the call ends, and while it is set the buttons and the dismiss action are disabled.
 */
package com.torronex.app.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.torronex.app.R
import com.torronex.app.data.OwnedTransferRequest
import com.torronex.app.data.RequestTransfer
import com.torronex.app.data.RequestTransferRepository
import com.torronex.app.data.TransferRecipient
import com.torronex.app.data.TransferTargets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Transfer inbox button. Opens a dialog listing the transfers to answer and lets one of this
 * technician's requests be proposed to a colleague. Polls the inbox while the screen is resumed.
 */
@Composable
fun RequestTransferPanel(
    token: String,
    technicianId: Int,
    repository: RequestTransferRepository = RequestTransferRepository(),
    modifier: Modifier = Modifier,
) {
    // These states are keyed on token, so a new token recreates them with their defaults: the
    // dialog closes, the list and error clear, and any half-made selection is dropped.
    val openState = remember(token) { mutableStateOf(false) }
    var open by openState
    val itemsState = remember(token) { mutableStateOf<List<RequestTransfer>>(emptyList()) }
    var items by itemsState
    val errorState = remember(token) { mutableStateOf<String?>(null) }
    var error by errorState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val composingState = remember(token) { mutableStateOf(false) }
    var composing by composingState
    val targets = remember(token) { mutableStateOf<TransferTargets?>(null) }
    val targetRequest = remember(token) { mutableStateOf<Int?>(null) }
    val targetTechnician = remember(token) { mutableStateOf<Int?>(null) }
    val sent = remember(token) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // A success replaces the whole list. A failure is shown only while the dialog is open, so
    // errors from background polls with the dialog closed are dropped silently.
    suspend fun refresh() {
        repository.list(token).onSuccess { items = it }
            .onFailure { e -> if (open) error = e.message }
    }

    // Only hit the network while the screen is resumed.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The start value is read from the current lifecycle state, so the first poll can run right
    // away instead of waiting for a lifecycle event.
    var resumed by remember(lifecycle) {
        mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    // Any lifecycle event re-reads the state. This way resumed becomes false on pause and true
    // again on resume.
    androidx.compose.runtime.DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, _ ->
            resumed = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        }
        lifecycle.addObserver(observer)
        // Removing the observer on dispose, or when the lifecycle changes, stops it from outliving
        // this composition.
        onDispose { lifecycle.removeObserver(observer) }
    }

    // Poll the inbox so an incoming transfer badges the button and lands when this screen is open.
    LaunchedEffect(token) {
        // The effect restarts whenever token changes, so the old account's transfers are cleared
        // before the first poll for the new one.
        items = emptyList()
        // The loop ends only when the effect is cancelled, on token change or when the panel
        // leaves composition. While paused it still wakes every 5000 ms but skips the network
        // call.
        while (true) {
            if (resumed) refresh()
            delay(5_000L)
        }
    }

    // Counts the pending transfers this user is the recipient of.
    val pending = items.count { it.status == "pending" && it.toTechId == technicianId }
    // For example, with three pending transfers of which two are addressed to this technician, the
    // button reads "<inbox> (2)". With none, it shows only the label.
    FilledTonalButton(
        // The dialog opens once the list has loaded.
        onClick = { launchRefresh(scope, repository, token, itemsState, openState, errorState) },
        modifier = modifier.padding(8.dp),
    ) {
        Text(stringResource(R.string.transfer_inbox) + if (pending > 0) " ($pending)" else "")
    }

    // Everything below is composed only while the dialog is open.
    if (!open) return

    // Dismissing is refused while an action is in flight, so a request cannot finish with no
    // dialog left to show its result.
    AlertDialog(
        onDismissRequest = { if (!busy) open = false },
        confirmButton = {
            RequestTransferButtons(
                targetRequest, targetTechnician, errorState, scope, repository, token, composingState, sent, itemsState, openState, busyState,
            ).Content()
        },
        dismissButton = {
            if (composing) {
                // Leaves compose mode and returns to the inbox list, clearing any error from
                // target loading. The selection states keep their values until the next compose
                // starts.
                TextButton(onClick = { composing = false; error = null }, enabled = !busy) {
                    Text(stringResource(R.string.cancel))
                }
            }
        },
        title = { Text(stringResource(if (composing) R.string.transfer_new else R.string.transfer_inbox)) },
        text = {
            RequestTransferPanelContent(
                composingState, targets, targetRequest, targetTechnician, errorState, sent, scope, repository, token, technicianId, itemsState, openState, busyState,
            )
        },
    )
}

/**
 * Dialog body with two modes chosen by composing. In inbox mode it lists up to 20 transfers with
 * their actions. In compose mode it loads targets and shows two selectable lists, one of owned
 * requests and one of recipients.
 */
@Composable
private fun RequestTransferPanelContent(
    composing: MutableState<Boolean>,
    targets: MutableState<TransferTargets?>,
    targetRequest: MutableState<Int?>,
    targetTechnician: MutableState<Int?>,
    error: MutableState<String?>,
    sent: MutableState<Boolean>,
    scope: CoroutineScope,
    repository: RequestTransferRepository,
    token: String,
    technicianId: Int,
    transfers: MutableState<List<RequestTransfer>>,
    open: MutableState<Boolean>,
    busy: MutableState<Boolean>
) {
    // The nested LazyColumns below each have a finite max height. Compose needs that to nest a
    // lazy list inside this vertically scrolling column.
    Column(
        modifier = Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(stringResource(R.string.transfer_consent_explanation))
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (sent.value) Text(stringResource(R.string.transfer_sent))
        if (!composing.value) {
            // Starting compose mode clears the old targets, selections, error and sent flag. It
            // sets busy before launching, so the progress bar shows and the option buttons stay
            // disabled until the targets arrive.
            OutlinedButton(
                onClick = {
                    composing.value = true
                    targets.value = null
                    targetRequest.value = null
                    targetTechnician.value = null
                    error.value = null
                    sent.value = false
                    busy.value = true
                    scope.launch {
                        // This call clears busy when it finishes, whether the load succeeded or
                        // failed.
                        fetchTransferTargets(repository, token, technicianId, targets, error, busy)
                    }
                },
                enabled = !busy.value
            ) { Text(stringResource(R.string.transfer_define)) }
        }
        if (composing.value) {
            Text(stringResource(R.string.transfer_choose_owned))
            val currentTargets = targets.value
            // The bar shows only during the first load. Once targets are present, busy alone no
            // longer shows it.
            if (busy.value && currentTargets == null) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            if (currentTargets != null) {
                // The empty message is shown above an empty list rather than in place of it.
                if (currentTargets.requests.isEmpty()) Text(stringResource(R.string.transfer_no_owned))
                LazyColumn(modifier = Modifier.heightIn(max = 140.dp)) {
                    // Lazy list keys must be unique, so each owned request id must appear only
                    // once in the targets.
                    items(currentTargets.requests, key = { it.id }) { request ->
                        TransferRequestOption(request, targetRequest, busy)
                    }
                }
                Text(stringResource(R.string.transfer_choose_technician))
                if (currentTargets.recipients.isEmpty()) Text(stringResource(R.string.transfer_no_peers))
                LazyColumn(modifier = Modifier.heightIn(max = 140.dp)) {
                    items(currentTargets.recipients, key = { it.id }) { recipient ->
                        TechnicianOption(recipient, targetTechnician, busy)
                    }
                }
            }
        } else {
            LazyColumn(
                modifier = Modifier.heightIn(max = 380.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                if (transfers.value.isEmpty()) {
                    item { Text(stringResource(R.string.transfer_none)) }
                }
                // Shows at most 20 transfers
                items(transfers.value.take(20), key = { it.id }, contentType = RequestTransferPanelNullContentType) { transfer ->
                    TransferRequestItem(
                        transfer = transfer,
                        technicianId = technicianId,
                        scope = scope,
                        error = error,
                        repository = repository,
                        token = token,
                        transfers = transfers,
                        open = open,
                        busy = busy
                    )
                }
            }
        }
    }
}

/** One of this technician's own requests; tapping it selects it for the transfer. */
@Composable
private fun TransferRequestOption(
    request: OwnedTransferRequest,
    targetRequest: MutableState<Int?>,
    busy: MutableState<Boolean>,
) {
    // Disabled while busy.value is true.
    OutlinedButton(
        onClick = { targetRequest.value = request.id },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy.value,
    ) {
        // A check mark in front shows which request is selected. Only one id is held, so picking
        // another request moves the mark.
        Text((if (targetRequest.value == request.id) "✓ " else "") + "${request.number} · ${request.serial}")
    }
}

/** A colleague who can receive the transfer; tapping one selects them. */
@Composable
private fun TechnicianOption(
    recipient: TransferRecipient,
    targetTechnician: MutableState<Int?>,
    busy: MutableState<Boolean>,
) {
    OutlinedButton(
        onClick = { targetTechnician.value = recipient.id },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy.value,
    ) {
        // Same selection marking as the request options, using the recipient id.
        Text((if (targetTechnician.value == recipient.id) "✓ " else "") + recipient.name)
    }
}

/**
 * Renders one transfer card. Shared state and the repository pass unchanged to
 * RequestTransferCardContent.
 */
@Composable
private fun TransferRequestItem(
    transfer: RequestTransfer,
    technicianId: Int,
    scope: CoroutineScope,
    error: MutableState<String?>,
    repository: RequestTransferRepository,
    token: String,
    transfers: MutableState<List<RequestTransfer>>,
    open: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        RequestTransferCardContent(
            transfer = transfer,
            technicianId = technicianId,
            scope = scope,
            errorState = error,
            repository = repository,
            token = token,
            itemsState = transfers,
            openState = open,
            busyState = busy,
        )
    }
}

/**
 * Body of one transfer card: request number, sender and recipient, serial, an expiry line for
 * pending transfers, then either action buttons or a status label, depending on the technician's
 * role in the transfer.
 */
@Composable
private fun RequestTransferCardContent(
    transfer: RequestTransfer,
    technicianId: Int,
    scope: CoroutineScope,
    errorState: MutableState<String?>,
    repository: RequestTransferRepository,
    token: String,
    itemsState: MutableState<List<RequestTransfer>>,
    openState: MutableState<Boolean>,
    busyState: MutableState<Boolean>,
) {
    fun respond(action: String) {
        // This guard, plus busy being set before the coroutine starts, means a second tap in the
        // same frame does nothing. Without it the same action could be sent twice.
        if (busyState.value) return
        busyState.value = true
        scope.launch {
            // The old error is cleared first, so a success leaves no stale message behind.
            errorState.value = null
            val result = repository.respond(token, transfer, action)
            // The list is reloaded even when the response failed, so the card shows the server's
            // current status for the transfer.
            refreshTransfers(repository, token, itemsState, openState, errorState)
            // This runs after the refresh, so a respond failure is written last, over anything the
            // refresh put into errorState.
            result.onFailure { errorState.value = it.message }
            busyState.value = false
        }
    }

    val t = transfer
    Column(Modifier.padding(10.dp)) {
        Text(t.requestNumber, style = MaterialTheme.typography.titleSmall)
        Text("${t.fromName} → ${t.toName}", style = MaterialTheme.typography.bodySmall)
        Text(t.serial)
        // A blank expiry string leaves out the expiry line. Transfers that are not pending never
        // show it.
        if (t.status == "pending" && t.expiresAt.isNotBlank()) {
            Text(stringResource(R.string.transfer_expires, t.expiresAt), style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.heightIn(min = 4.dp))
        // The branches are checked in order. If a transfer's sender and recipient are both this
        // technician, only accept and decline appear.
        when {
            // The recipient of a pending transfer accepts or declines it; its sender can withdraw
            // it. Everything else shows its status label.
            t.status == "pending" && t.toTechId == technicianId -> Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Button(enabled = !busyState.value, onClick = { respond("accept") }) {
                    Text(stringResource(R.string.transfer_accept))
                }
                OutlinedButton(enabled = !busyState.value, onClick = { respond("decline") }) {
                    Text(stringResource(R.string.transfer_decline))
                }
            }
            // The sender of a pending transfer can only withdraw it with "cancel"; it has no
            // accept or decline.
            t.status == "pending" && t.fromTechId == technicianId ->
                OutlinedButton(enabled = !busyState.value, onClick = { respond("cancel") }) {
                    Text(stringResource(R.string.transfer_cancel))
                }
            else -> Text(transferStatusLabel(t.status), style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Maps the known status codes to localized labels. Any other code, for example "archived", is
 * shown as the raw string.
 */
@Composable
private fun transferStatusLabel(status: String): String = when (status) {
    "pending" -> stringResource(R.string.transfer_pending)
    "accepted" -> stringResource(R.string.transfer_accepted)
    "declined" -> stringResource(R.string.transfer_declined)
    "cancelled" -> stringResource(R.string.transfer_cancelled)
    "expired" -> stringResource(R.string.transfer_expired)
    "invalidated" -> stringResource(R.string.transfer_invalidated)
    else -> status
}

/** Loads this technician's transferable requests and the colleagues who can receive them. */
private suspend fun fetchTransferTargets(
    repository: RequestTransferRepository,
    token: String,
    technicianId: Int,
    targets: MutableState<TransferTargets?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // On failure, targets keeps its previous value.
    try {
        // On success the targets are replaced, which hides the progress bar and shows both lists.
        // On failure the error message is shown instead.
        repository.targets(token, technicianId).onSuccess { targets.value = it }
            .onFailure { error.value = it.message }
    } finally {
        // Placed in finally so busy is cleared even if the call throws or the coroutine is
        // cancelled. Otherwise the dialog would stay non-dismissable with every button disabled.
        busy.value = false
    }
}
