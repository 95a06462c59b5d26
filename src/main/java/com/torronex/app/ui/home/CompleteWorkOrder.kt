/*
 * Marks a request complete through the repository, sending its draft report.
 */
package com.torronex.app.ui.home

import androidx.compose.runtime.MutableState
import com.torronex.app.data.WorkOrderRepository
import com.torronex.app.data.model.RequestStatus
import com.torronex.app.data.model.WorkReport

/**
 * The draft is read when this is called, so the latest edits are sent.
 */
suspend fun completeWorkOrder(
    repository: WorkOrderRepository,
    token: String,
    request: RequestStatus,
    draft: MutableState<WorkReport>,
) = repository.complete(token, request.id, draft.value)
