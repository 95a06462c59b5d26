/*
 * Renders the priority editor's submit button. A click checks the note, then sends the new
 * priority through the repository in the given scope while the shared busy and error states track
 * the call. Once the editing item is null after the call, it reloads the supervisor data.
 */
package com.torronex.app.ui.home

import android.content.Context
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.torronex.app.R
import com.torronex.app.core.validOperationReason
import com.torronex.app.data.OperationsRepository
import com.torronex.app.data.SupervisorItem
import com.torronex.app.data.SupervisorSnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Submit button of the priority editor: checks the note, saves the new priority
 * and reloads the supervisor data once the editor has closed.
 */
@Composable
internal fun SupervisorPanelButtonContent(
    serial: MutableState<String>,
    technician: MutableState<String>,
    priority: MutableState<String>,
    hold: MutableState<String>,
    age: MutableState<String>,
    status: MutableState<String>,
    item: SupervisorItem,
    newPriority: MutableState<String>,
    note: MutableState<String>,
    editing: MutableState<SupervisorItem?>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    scope: CoroutineScope,
    repository: OperationsRepository,
    token: String,
    snapshot: MutableState<SupervisorSnapshot?>,
    context: Context
) {
    // The button is enabled only while busy is false, so another tap cannot start a second request
    // until the current one ends.
    Button(
        onClick = {
            if (!validOperationReason(note.value)) {
                // An invalid note only sets the message: nothing is sent and busy stays false.
                error.value = context.getString(R.string.ops_reason_invalid)
            } else {
                busy.value = true
                // Clears any earlier message before the new attempt.
                error.value = null
                scope.launch {
                    try {
                        repository.priority(token, item.request.id, newPriority.value, note.value)
                            .onSuccess { editing.value = null }
                            .onFailure { error.value = workOrderError(context, it) }
                    } finally {
                        // The finally block resets busy even if the call throws, so the button
                        // becomes usable again.
                        busy.value = false
                    }
                    // Success sets editing to null, so the reload runs. A failure leaves the
                    // editor open and skips it.
                    if (!editing.value.let { it != null }) {
                        refreshSupervisor(scope, busy, error, repository, token, serial, technician, priority, hold, age, status, snapshot, context)
                    }
                }
            }
        },
        enabled = !busy.value
    ) { Text(context.getString(R.string.button_submit)) }
}
