package com.torronex.app.ui.home

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.MutableState
import com.torronex.app.R
import com.torronex.app.data.CwAttachment
import com.torronex.app.data.OperationsRepository
import com.torronex.app.data.TicketCockpit
import com.torronex.app.data.WorkOrderFailure
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun uploadAttachment(
    repository: OperationsRepository,
    token: String,
    ticketId: Int,
    selectedVisibility: String,
    context: Context,
    uri: Uri,
    errorState: MutableState<String?>,
    serial: String,
    dataState: MutableState<TicketCockpit?>,
    attachmentsState: MutableState<List<CwAttachment>>,
    busyState: MutableState<Boolean>,
) {
    try {
        // Reading the content URI blocks, so it runs on the IO dispatcher.
        val (name, mimeType, bytes) = withContext(Dispatchers.IO) {
            readAttachment(context, uri)
        }
        // Staging failures arrive as a Result and are shown without aborting the refresh.
        repository.stageAttachment(token, ticketId, name, mimeType, bytes, selectedVisibility)
            .onFailure { errorState.value = workOrderError(context, it) }
        // Reload the cockpit even when staging failed, so the list reflects the server state.
        refreshCockpit(
            repository,
            token,
            ticketId,
            serial,
            dataState,
            context,
            errorState,
            attachmentsState,
        )
    } catch (error: CancellationException) {
        // Rethrow before the generic Exception catch below, so coroutine cancellation propagates
        // instead of being reported as a network error.
        throw error
    } catch (error: WorkOrderFailure) {
        errorState.value = workOrderError(context, error)
    } catch (error: Exception) {
        errorState.value = context.getString(R.string.work_network_error)
    } finally {
        // Cleared on every path, including cancellation, so the busy indicator never sticks.
        busyState.value = false
    }
}

/**
 * Reads a picked file as (display name, MIME type, bytes). A missing name falls back to the last
 * path segment and a missing type to application/octet-stream. Blocks: call it off the main thread.
 */
internal fun readAttachment(context: Context, uri: Uri): Triple<String, String, ByteArray> {
    val resolver = context.contentResolver
    val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0) else null
    } ?: uri.lastPathSegment.orEmpty()
    val mime = resolver.getType(uri) ?: "application/octet-stream"
    val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: throw IllegalStateException("File unavailable")
    return Triple(name, mime, bytes)
}
