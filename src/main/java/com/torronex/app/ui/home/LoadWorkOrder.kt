/*
 * Runs loadDialog with the caller's token, request, repository and UI state, and clears the busy
 * flag however that call ends.
 */
package com.torronex.app.ui.home

import android.content.Context

import androidx.compose.runtime.MutableState

import com.torronex.app.data.WorkOrderRepository
import com.torronex.app.data.model.RequestStatus
import com.torronex.app.data.model.WorkOrder
import com.torronex.app.data.model.WorkReport

/**
 * The busy flag is only ever set to false here, so setting it to true before the call is left to
 * the caller.
 */
internal suspend fun loadWorkOrder(
    token: String,
    latest: RequestStatus,
    repository: WorkOrderRepository,
    currentRequest: MutableState<RequestStatus>,
    isAdmin: Boolean,
    work: MutableState<WorkOrder?>,
    draft: MutableState<WorkReport>,
    holdReason: MutableState<String>,
    holdDate: MutableState<String>,
    holdNote: MutableState<String>,
    feedbackComment: MutableState<String>,
    reviewNote: MutableState<String>,
    context: Context,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        loadDialog(
            token,
            latest,
            repository,
            currentRequest,
            isAdmin,
            work,
            draft,
            holdReason,
            holdDate,
            holdNote,
            feedbackComment,
            reviewNote,
            context,
            error,
        )
    } finally {
        // This sits in finally so that busy is reset even when loadDialog throws or the coroutine
        // is cancelled.
        busy.value = false
    }
}
