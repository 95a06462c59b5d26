/*
 * Asks the repository to resume a request, identified only by its id and the token.
 */
package com.torronex.app.ui.home

import com.torronex.app.data.WorkOrderRepository
import com.torronex.app.data.model.RequestStatus

suspend fun resumeWorkOrder(
    repository: WorkOrderRepository,
    token: String,
    request: RequestStatus,
) = repository.resume(token, request.id)
