/*
 * Places a request on hold through the repository, passing the current text of three form fields.
 */
package com.torronex.app.ui.home

import androidx.compose.runtime.MutableState

import com.torronex.app.data.WorkOrderRepository
import com.torronex.app.data.model.RequestStatus

/**
 * Each state's value is read once at call time, so later edits are not sent, and the repository's
 * Result is returned as is.
 */
internal suspend fun holdRequest(
    repository: WorkOrderRepository,
    token: String,
    latest: RequestStatus,
    holdReason: MutableState<String>,
    holdDate: MutableState<String>,
    holdNote: MutableState<String>,
): Result<Unit> = repository.hold(
    token,
    latest.id,
    holdReason.value,
    holdDate.value,
    holdNote.value,
)
