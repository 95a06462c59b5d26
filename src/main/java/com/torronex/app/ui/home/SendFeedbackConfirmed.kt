package com.torronex.app.ui.home

import androidx.compose.runtime.MutableState

import com.torronex.app.data.WorkOrderRepository
import com.torronex.app.data.model.RequestStatus

/**
 * The flag is fixed to true. sendFeedbackProblemRemains differs only in this argument.
 */
internal suspend fun sendFeedbackConfirmed(
    repository: WorkOrderRepository,
    token: String,
    latest: RequestStatus,
    feedbackComment: MutableState<String>,
): Result<Unit> = repository.feedback(
    token,
    latest.id,
    true,
    feedbackComment.value,
)
