package com.torronex.app.ui.home

import androidx.compose.runtime.MutableState

import com.torronex.app.data.WorkOrderRepository
import com.torronex.app.data.model.RequestStatus

/**
 * The flag is fixed to true. sendReviewChangeRequested differs only in this argument.
 */
internal suspend fun sendReviewApproved(
    repository: WorkOrderRepository,
    token: String,
    latest: RequestStatus,
    reviewNote: MutableState<String>,
): Result<Unit> = repository.review(
    token,
    latest.id,
    true,
    reviewNote.value,
)
