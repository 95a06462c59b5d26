/*
 * Renders the confirm button of the finalize prompt. A click hides the prompt, then passes the
 * screen's shared states and the completion call to performWorkOrderAction.
 */
package com.torronex.app.ui.home

import android.content.Context
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.torronex.app.R
import com.torronex.app.data.WorkOrderRepository
import com.torronex.app.data.model.RequestStatus
import com.torronex.app.data.model.WorkOrder
import com.torronex.app.data.model.WorkReport
import kotlinx.coroutines.CoroutineScope

@Composable
fun WorkOrderDialogButton(
    finalize: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    saved: MutableState<Boolean>,
    scope: CoroutineScope,
    token: String,
    request: RequestStatus,
    currentRequest: MutableState<RequestStatus>,
    repository: WorkOrderRepository,
    work: MutableState<WorkOrder?>,
    draft: MutableState<WorkReport>,
    holdReason: MutableState<String>,
    holdDate: MutableState<String>,
    holdNote: MutableState<String>,
    feedbackComment: MutableState<String>,
    reviewNote: MutableState<String>,
    isAdmin: Boolean,
    context: Context,
    onChanged: () -> Unit,
) {
    // The handler is rebuilt only when a key changes. The MutableState keys are the holders
    // themselves, so editing their values keeps the same lambda, and it reads them when clicked.
    val onClick: () -> Unit = remember(
        finalize, busy, error, saved, scope, token, request, currentRequest, repository, work, draft,
        holdReason, holdDate, holdNote, feedbackComment, reviewNote, isAdmin, context, onChanged,
    ) {
        {
            // Close the finalize prompt, then submit the completed report
            finalize.value = false
            // The trailing lambda is the action handed over, and it captures this composition's
            // request and draft.
            performWorkOrderAction(
                scope, busy, error, saved, onChanged, token, request, repository, currentRequest, isAdmin,
                work, draft, holdReason, holdDate, holdNote, feedbackComment, reviewNote, context,
            ) { completeWorkOrder(repository, token, request, draft) }
        }
    }
    // The label comes from the work_finalize_confirm_action string resource.
    Button(onClick = onClick) { Text(stringResource(R.string.work_finalize_confirm_action)) }
}
