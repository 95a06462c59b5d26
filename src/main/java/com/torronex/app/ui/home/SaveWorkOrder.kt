/*
 * Sends the draft's current report to the repository's save call, keyed by the request's id and
 * token.
 */
package com.torronex.app.ui.home

import androidx.compose.runtime.MutableState
import com.torronex.app.data.WorkOrderRepository
import com.torronex.app.data.model.RequestStatus
import com.torronex.app.data.model.WorkReport

suspend fun saveWorkOrder(
    repository: WorkOrderRepository,
    token: String,
    request: RequestStatus,
    draft: MutableState<WorkReport>,
) = repository.save(token, request.id, draft.value)
