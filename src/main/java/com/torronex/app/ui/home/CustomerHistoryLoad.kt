package com.torronex.app.ui.home

import android.content.Context
import androidx.compose.runtime.MutableState
import com.torronex.app.data.WorkOrderRepository
import com.torronex.app.data.model.RequestStatus

internal suspend fun customerHistoryLoad(
    repository: WorkOrderRepository,
    token: String,
    requests: MutableState<List<RequestStatus>>,
    context: Context,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    // The finally block clears busy even when the call throws or the coroutine is cancelled, so
    // the spinner never stays on.
    try {
        repository.customerHistory(token).onSuccess { requests.value = it }.onFailure { error.value = workOrderError(context, it) }
    } finally {
        busy.value = false
    }
}
