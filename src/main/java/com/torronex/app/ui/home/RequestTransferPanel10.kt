package com.torronex.app.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.torronex.app.R
import com.torronex.app.data.RequestTransfer
import com.torronex.app.data.RequestTransferRepository
import com.torronex.app.data.TransferTargets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * State is owned by the caller. composing switches between choosing a request and recipient, and
 * the list of existing transfers.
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
    // Each nested LazyColumn has a max height, so it can be measured inside this vertically
    // scrolling Column; an unbounded lazy list there would get infinite height and Compose throws.
    Column(
        modifier = Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(stringResource(R.string.transfer_consent_explanation))
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (sent.value) Text(stringResource(R.string.transfer_sent))
        if (!composing.value) {
            // Opening the composer clears any earlier selection, error and sent notice, so targets
            // from a previous attempt are never shown. busy is set before the launch, so this
            // button is disabled and the progress bar shows until targets arrive.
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
                        fetchTransferTargets(repository, token, technicianId, targets, error, busy)
                    }
                },
                enabled = !busy.value
            ) { Text(stringResource(R.string.transfer_define)) }
        }
        if (composing.value) {
            Text(stringResource(R.string.transfer_choose_owned))
            val currentTargets = targets.value
            // The progress bar shows only while nothing has loaded; once targets is set it hides,
            // even if busy is still true.
            if (busy.value && currentTargets == null) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            if (currentTargets != null) {
                if (currentTargets.requests.isEmpty()) Text(stringResource(R.string.transfer_no_owned))
                LazyColumn(modifier = Modifier.heightIn(max = 140.dp)) {
                    // Keys are ids, so a duplicate id in either list makes the LazyColumn throw.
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
                // The empty message is an item of the list, not a replacement for it.
                if (transfers.value.isEmpty()) {
                    item { Text(stringResource(R.string.transfer_empty)) }
                }
                // Shows at most 20 transfers
                items(transfers.value.take(20), key = { it.id }) { transfer ->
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
