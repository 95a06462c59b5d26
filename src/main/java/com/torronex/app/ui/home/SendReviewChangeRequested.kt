package com.torronex.app.ui.home

import androidx.compose.runtime.MutableState

import com.torronex.app.data.WorkOrderRepository
import com.torronex.app.data.model.RequestStatus

/**
 * The flag is fixed to false. sendReviewApproved differs only in this argument.
 */
internal suspend fun sendReviewChangeRequested(
    repository: WorkOrderRepository,
    token: String,
    latest: RequestStatus,
    reviewNote: MutableState<String>,
): Result<Unit> = repository.review(
    token,
    latest.id,
    false,
    reviewNote.value,
)
