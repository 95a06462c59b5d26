/*
 * Shows a button that opens a dialog for one ticket, where staff can read its notes, time entries,
 * company and agreements, and can stage, list and open file attachments. The dialog keeps its
 * state in Compose values keyed on token and ticket id, and fills them through refreshCockpit when
 * it first appears and again on each refresh. A single busy flag is shared by the first load,
 * refreshes, uploads and downloads. Each action sets busy, runs in the dialog's coroutine scope
 * and clears busy when it finishes, and the buttons stay disabled until then. Downloads go to
 * openAttachment, which writes the bytes to the cache and hands them to a viewer app.
 */
package com.torronex.app.ui.home

import android.content.Context
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.torronex.app.R
import com.torronex.app.data.CwAttachment
import com.torronex.app.data.OperationsRepository
import com.torronex.app.data.TicketCockpit
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun CwCockpitButton(token: String, ticketId: Int, serial: String) {
    // Keyed on token and ticket id, so the dialog falls back to closed when the button is shown
    // for a different ticket or session.
    val open = remember(token, ticketId) { mutableStateOf(false) }
    OutlinedButton(onClick = { open.value = true }, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.ops_cockpit)) }
    if (open.value) {
        CwCockpitDialog(token, ticketId, serial) { open.value = false }
    }
}

@Composable
fun CwCockpitDialog(
    token: String,
    ticketId: Int,
    serial: String,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A new repository is built only when the token changes, not on every recomposition.
    val repository = remember(token) { OperationsRepository() }
    val cockpit = remember(token, ticketId) { mutableStateOf<TicketCockpit?>(null) }
    val attachments = remember(token, ticketId) { mutableStateOf<List<CwAttachment>>(emptyList()) }
    // Starts true so every action and the close button stay disabled until the first load ends.
    val busy = remember(token, ticketId) { mutableStateOf(true) }
    val error = remember(token, ticketId) { mutableStateOf<String?>(null) }
    val visibility = remember(token, ticketId) { mutableStateOf("internal") }
    val tab = remember(token, ticketId) { mutableStateOf("notes") }

    suspend fun refresh() {
        refreshCockpit(repository, token, ticketId, serial, cockpit, context, error, attachments)
    }

    // Restarts when token or ticket id change; the finally clears busy even if the load throws or
    // is cancelled, so the dialog cannot stay locked.
    LaunchedEffect(token, ticketId) {
        try {
            refresh()
        } finally {
            busy.value = false
        }
    }

    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null || busy.value) return@rememberLauncherForActivityResult
        busy.value = true
        error.value = null
        // Reads the visibility at pick time, so switching the choice during the upload does not
        // affect this file.
        val mode = visibility.value
        scope.launch {
            // Runs even when the upload failed, so the list shows the server's current state.
            // uploadAttachment clears busy on every path.
            uploadAttachment(repository, token, ticketId, mode, context, uri, error, serial, cockpit, attachments, busy)
        }
    }

    AlertDialog(
        onDismissRequest = { if (!busy.value) onDismiss() },
        confirmButton = {
            TextButton(onClick = onDismiss, enabled = !busy.value) { Text(stringResource(R.string.close)) }
        },
        title = { Text(stringResource(R.string.ops_cockpit) + " #" + ticketId) },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 540.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (busy.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                OperationChoice(
                    stringResource(R.string.ops_cockpit_section),
                    tab.value,
                    listOf(
                        "notes" to stringResource(R.string.ops_notes),
                        "times" to stringResource(R.string.ops_times),
                        "company" to stringResource(R.string.ops_company),
                        "files" to stringResource(R.string.ops_attachments),
                    ),
                ) { tab.value = it }

                // While cockpit is still null, the notes, times and company tabs render nothing.
                if (tab.value == "notes") cockpit.value?.notes?.forEach {
                    Text(it)
                    HorizontalDivider()
                }
                if (tab.value == "times") cockpit.value?.times?.forEach {
                    Text(it)
                    HorizontalDivider()
                }
                if (tab.value == "company") {
                    // A blank company string shows the placeholder text, while a missing cockpit
                    // shows an empty line.
                    Text(
                        cockpit.value?.company?.ifBlank { context.getString(R.string.ops_no_company) } ?: "",
                    )
                    cockpit.value?.agreements?.forEach {
                        Text(it)
                        HorizontalDivider()
                    }
                }
                if (tab.value == "files") {
                    Text(
                        stringResource(R.string.ops_staging_notice),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    OperationChoice(
                        stringResource(R.string.ops_future_visibility),
                        visibility.value,
                        listOf(
                            "internal" to stringResource(R.string.ops_visibility_internal),
                            "public" to stringResource(R.string.ops_visibility_public),
                        ),
                    ) { visibility.value = it }
                    Button(
                        onClick = { picker.launch("*/*") },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy.value,
                    ) { Text(stringResource(R.string.ops_stage_file)) }
                    // For example, a file named report.pdf with size 2048 and visibility internal
                    // shows as "report.pdf · 2048 B · internal · " followed by its status.
                    attachments.value.forEach { attachment ->
                        Text(
                            attachment.filename +
                                " · " +
                                attachment.size +
                                " B · " +
                                attachment.visibility +
                                " · " +
                                attachment.status,
                        )
                        OutlinedButton(
                            onClick = {
                                busy.value = true
                                error.value = null
                                scope.launch {
                                    try {
                                        // openAttachment runs inside onSuccess, so busy stays set
                                        // until the file is written and the viewer is started.
                                        repository.downloadAttachment(token, ticketId, attachment)
                                            .onSuccess { openAttachment(context, attachment, it) }
                                            .onFailure { error.value = workOrderError(context, it) }
                                    } finally {
                                        // Clears busy even if the download or opening the file
                                        // throws.
                                        busy.value = false
                                    }
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !busy.value,
                        ) { Text(stringResource(R.string.ops_open_attachment)) }
                    }
                }

                OutlinedButton(
                    onClick = {
                        busy.value = true
                        scope.launch {
                            try {
                                // The old error is cleared inside the coroutine, just before
                                // reloading, so a failure from this refresh replaces it.
                                error.value = null
                                refresh()
                            } finally {
                                busy.value = false
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy.value,
                ) { Text(stringResource(R.string.work_refresh)) }
            }
        },
    )
}

// Reloads the cockpit data and the attachment list; failures end up in the error line.
internal suspend fun refreshCockpit(
    repository: OperationsRepository,
    token: String,
    ticketId: Int,
    serial: String,
    cockpit: MutableState<TicketCockpit?>,
    context: Context,
    error: MutableState<String?>,
    attachments: MutableState<List<CwAttachment>>,
) {
    // Both requests always run one after the other, even when the first fails. On failure the
    // earlier value is kept. If both fail, the attachments error overwrites the cockpit error.
    repository.cockpit(token, ticketId, serial)
        .onSuccess { cockpit.value = it }
        .onFailure { error.value = workOrderError(context, it) }
    repository.attachments(token, ticketId)
        .onSuccess { attachments.value = it }
        .onFailure { error.value = workOrderError(context, it) }
}

// Saves a downloaded attachment under cacheDir/staff-attachments (cleared at sign-out) and opens it
// through the FileProvider.
private suspend fun openAttachment(context: Context, attachment: CwAttachment, bytes: ByteArray) {
    val file = withContext(Dispatchers.IO) {
        // mkdirs does nothing when the folder already exists, so repeated downloads reuse it.
        val dir = File(context.cacheDir, "staff-attachments").apply { mkdirs() }
        // Keeping only the last path part stops a name like "sub/a.pdf" from leaving the folder,
        // giving "a.pdf"; a blank name falls back to the attachment id, and an existing file of
        // the same name is overwritten.
        File(dir, File(attachment.filename).name.ifBlank { attachment.id }).apply { writeBytes(bytes) }
    }
    // The authority must match a FileProvider registered for this package, or getUriForFile
    // throws.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val view = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, attachment.mimeType.ifBlank { "*/*" })
        // Lets the chosen app read the content uri without access to the cache folder.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // The chooser is titled with the attachment's own filename.
    context.startActivity(Intent.createChooser(view, attachment.filename))
}
