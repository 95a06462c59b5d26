/*
 * Renders the reopen and guest-link controls for one request and runs their network calls. Reopen
 * and guest-link generation each open a confirm dialog, whose button launches a coroutine on the
 * composition scope; revoke runs straight from its button. Each call sets busy, clears the error
 * and resets busy in a finally block, so buttons re-enable even if the call throws. Only a
 * successful reopen calls onChanged.
 */
package com.torronex.app.ui.home

import android.content.Intent
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.torronex.app.R
import com.torronex.app.core.Config
import com.torronex.app.core.safeGuestUrl
import com.torronex.app.core.validOperationReason
import com.torronex.app.data.GuestLink
import com.torronex.app.data.OperationsRepository
import com.torronex.app.data.ReopenedRequest
import com.torronex.app.data.model.RequestStatus
import kotlinx.coroutines.launch

@Composable
fun RequestOperationsPanel(token: String, request: RequestStatus, canManage: Boolean, userId: Int, canOverride: Boolean, onChanged: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val repository = remember(token) { OperationsRepository() }
    val baseUrl = remember(token) { Config.baseUrl.trimEnd('/') }
    // The userId > 0 check keeps a zero or negative id from counting as assigned even when
    // technicianId holds the same value.
    val isAssigned = userId > 0 && userId == request.technicianId
    // Keying on request.id and token drops busy flags, typed reasons and links when the panel
    // shows another request or session.
    val busy = remember(request.id, token) { mutableStateOf(false) }
    val error = remember(request.id, token) { mutableStateOf<String?>(null) }
    val reason = remember(request.id, token) { mutableStateOf("") }
    val reopenConfirm = remember(request.id, token) { mutableStateOf(false) }
    val reopened = remember(request.id, token) { mutableStateOf<ReopenedRequest?>(null) }
    val guest = remember(request.id, token) { mutableStateOf<GuestLink?>(null) }
    val guestUrl = remember(request.id, token) { mutableStateOf<String?>(null) }
    val generateConfirm = remember(request.id, token) { mutableStateOf(false) }
    // Needs manage rights plus assignment or override, and status TAKEN or VIDEO; a manager
    // without override on another technician's TAKEN request gets no guest section.
    val canGuest = canManage && (isAssigned || canOverride) && request.status in listOf("TAKEN", "VIDEO")

    // Reloads the link whenever token, request or eligibility changes; a failed fetch is ignored
    // and leaves guest unchanged.
    LaunchedEffect(token, request.id, canGuest) {
        if (!canGuest) return@LaunchedEffect
        repository.guestStatus(token, request.id).onSuccess { guest.value = it }
    }

    HorizontalDivider()
    if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }

    // Shown for CLOSED requests to users without manage rights, or to managers who are assigned or
    // may override.
    if (request.status == "CLOSED" && (!canManage || isAssigned || canOverride)) {
        Text(stringResource(R.string.ops_reopen_notice), style = MaterialTheme.typography.bodySmall)
        reopened.value?.let { Text(stringResource(R.string.ops_reopened, it.number), color = MaterialTheme.colorScheme.primary) }
        // Input is capped at 2000 characters, and the field and button lock after a successful
        // reopen because reopened stays set until the request id or token changes.
        OutlinedTextField(reason.value, { reason.value = it.take(2000) }, Modifier.fillMaxWidth(), enabled = !busy.value && reopened.value == null,
            label = { Text(stringResource(R.string.ops_reopen_reason)) }, minLines = 2)
        Button({
            // Validation runs before the dialog opens, so an invalid reason shows an error and
            // sends nothing.
            if (!validOperationReason(reason.value)) error.value = context.getString(R.string.ops_reason_invalid) else reopenConfirm.value = true
        }, Modifier.fillMaxWidth(), enabled = !busy.value && reopened.value == null) { Text(stringResource(R.string.ops_reopen)) }
    }

    if (canGuest) {
        Text(stringResource(R.string.ops_guest_title), style = MaterialTheme.typography.titleSmall)
        Text(stringResource(R.string.ops_guest_notice), style = MaterialTheme.typography.bodySmall)
        guest.value?.takeIf { it.active }?.let { Text(stringResource(R.string.ops_guest_active, it.expiresAt)) }
        Button({ generateConfirm.value = true }, Modifier.fillMaxWidth(), enabled = !busy.value) { Text(stringResource(R.string.ops_guest_generate)) }
        // The share button appears only after a link is generated here, since guestUrl is set only
        // from createGuest.
        guestUrl.value?.let { value ->
            OutlinedButton({
                context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"; putExtra(Intent.EXTRA_TEXT, value)
                }, context.getString(R.string.ops_guest_share)))
            }, Modifier.fillMaxWidth(), enabled = !busy.value) { Text(stringResource(R.string.ops_guest_share)) }
        }
        // Enabled only while a known link is active; success marks the link inactive and drops the
        // URL, which hides the expiry and share controls.
        OutlinedButton({
            busy.value = true; error.value = null
            scope.launch {
                try {
                    repository.revokeGuest(token, request.id).onSuccess {
                        guest.value = GuestLink("", "", false); guestUrl.value = null
                    }.onFailure { error.value = workOrderError(context, it) }
                } finally { busy.value = false }
            }
        }, Modifier.fillMaxWidth(), enabled = !busy.value && guest.value?.active == true) { Text(stringResource(R.string.ops_guest_revoke)) }
    }

    if (reopenConfirm.value) AlertDialog(
        onDismissRequest = { reopenConfirm.value = false },
        confirmButton = { Button({ reopenConfirm.value = false; busy.value = true; error.value = null; scope.launch {
            try { repository.reopen(token, request.id, reason.value).onSuccess { reopened.value = it; onChanged() }.onFailure { error.value = workOrderError(context, it) } }
            finally { busy.value = false }
        } }) { Text(stringResource(R.string.ops_reopen)) } },
        dismissButton = { TextButton({ reopenConfirm.value = false }) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(R.string.ops_reopen)) },
        text = { Text(stringResource(R.string.ops_reopen_notice)) }
    )

    if (generateConfirm.value) AlertDialog(
        onDismissRequest = { generateConfirm.value = false },
        confirmButton = { Button({ generateConfirm.value = false; busy.value = true; error.value = null; guestUrl.value = null; scope.launch {
            try { repository.createGuest(token, request.id).onSuccess { link ->
                guest.value = link; guestUrl.value = safeGuestUrl(baseUrl, link.urlPath)
                if (guestUrl.value == null) error.value = context.getString(R.string.ops_guest_https)
            }.onFailure { error.value = workOrderError(context, it) } } finally { busy.value = false }
        } }) { Text(stringResource(R.string.ops_guest_generate)) } },
        dismissButton = { TextButton({ generateConfirm.value = false }) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(R.string.ops_guest_title)) },
        text = { Text(stringResource(R.string.ops_guest_notice)) }
    )
}
