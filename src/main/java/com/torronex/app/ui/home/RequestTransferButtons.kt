/*
 * Renders the footer action of a transfer dialog: a propose button while composing, and a close
 * button otherwise. All state lives in MutableState objects passed in by the caller, so writes
 * here recompose the caller's UI. Proposing launches a coroutine in the given scope that calls the
 * repository and, on success, reloads the list through refreshTransfers.
 */
package com.torronex.app.ui.home

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.torronex.app.data.RequestTransfer
import com.torronex.app.data.RequestTransferRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RequestTransferButtons(
    private val targetRequest: MutableState<Int?>,
    private val targetTechnician: MutableState<Int?>,
    private val error: MutableState<String?>,
    private val scope: CoroutineScope,
    private val repository: RequestTransferRepository,
    private val token: String,
    private val composing: MutableState<Boolean>,
    private val sent: MutableState<Boolean>,
    private val items: MutableState<List<RequestTransfer>>,
    private val open: MutableState<Boolean>,
    private val busy: MutableState<Boolean>
) {
    @Composable
    fun Content() {
        if (composing.value) {
            // Enabled only when not busy and both a request and a technician are chosen; onClick
            // rechecks both because it reads their values at click time.
            Button(
                onClick = {
                    val req = targetRequest.value
                    val tech = targetTechnician.value
                    if (req == null || tech == null) return@Button
                    busy.value = true
                    error.value = null
                    scope.launch {
                        // The finally block clears busy even if propose throws, so the button
                        // re-enables after success, failure or an exception.
                        try {
                            val result = repository.propose(token, req, tech)
                            if (result.isSuccess) {
                                // Leaving composing mode swaps this button for the close button,
                                // and sent records the success for the caller.
                                composing.value = false; sent.value = true
                                refreshTransfers(repository, token, items, open, error)
                            } else result.exceptionOrNull()?.let { error.value = it.message }
                        } finally { busy.value = false }
                    }
                },
                enabled = !busy.value && targetRequest.value != null && targetTechnician.value != null
            ) { Text("Proponer") }
        } else {
            TextButton(
                onClick = { open.value = false },
                enabled = !busy.value
            ) { Text("Cerrar") }
        }
    }
}
