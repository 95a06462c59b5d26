package com.torronex.app.ui.home

import androidx.compose.runtime.MutableState
import com.torronex.app.data.RequestRepository

private suspend fun submitCwEntry(
    kind: String,
    repository: RequestRepository,
    token: String,
    ticketId: Int,
    text: String,
    selectedCwMinutes: MutableState<String>,
): Result<Unit> =
    if (kind == "note") {
        repository.addCwNote(token, ticketId, text)
    } else {
        // Any kind but "note" logs time; non-numeric minutes make toInt throw instead of returning
        // a failure.
        repository.addCwTime(token, ticketId, selectedCwMinutes.value.toInt(), text)
    }
