/*
 * Shows a work-order dialog for one service request and runs the actions on it: saving and
 * finalizing the report, starting and ending a support call, placing and lifting a hold, and an
 * admin review. All dialog state lives in remembered MutableState holders keyed by request id and
 * token, and those holders are passed by hand to top-level helpers. Action buttons wrap a
 * repository call in perform, which goes through performWorkOrderAction: it blocks further actions
 * while busy, runs the call, and on success reloads the request and work order through loadDialog
 * before calling onChanged. Failures from loading or from actions are turned into user-facing
 * strings by workOrderError.
 */
package com.torronex.app.ui.home

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.torronex.app.R
import com.torronex.app.data.RequestRepository
import com.torronex.app.data.SupportCallRepository
import com.torronex.app.data.WorkOrderFailure
import com.torronex.app.data.WorkOrderRepository
import com.torronex.app.data.mayEditWorkReport
import com.torronex.app.data.model.RequestStatus
import com.torronex.app.data.model.WorkOrder
import com.torronex.app.data.model.WorkReport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Maps a failure to a localized message in two tiers: a known error kind wins, otherwise the HTTP
 * status picks a generic message. For example, kind "request_on_hold" with status 409 yields the
 * resume-before-finish text, not the conflict text.
 */
fun workOrderError(context: Context, failure: Throwable): String {
    // A throwable that is not a WorkOrderFailure gives null here, so both the kind lookup and the
    // status lookup miss.
    val apiFailure = failure as? WorkOrderFailure
    // Unknown or null kinds give null, which leaves the choice to the status table below.
    val messageId = when (apiFailure?.kind) {
        "request_on_hold" -> R.string.work_resume_before_finish
        "cause_work_done_outcome_required" -> R.string.work_required
        "resume_at_timezone_required" -> R.string.work_invalid_date
        "review_note_required" -> R.string.work_review_note_required
        "feedback_comment_required" -> R.string.work_comment_required
        "end_call_first" -> R.string.work_end_call_hold
        else -> null
    }

    if (messageId != null) return context.getString(messageId)

    return context.getString(
        when (apiFailure?.status ?: 0) {
            400, 422 -> R.string.work_validation_error
            401 -> R.string.work_session_error
            403, 404 -> R.string.work_access_error
            409 -> R.string.work_conflict_error
            413 -> R.string.ops_file_too_large
            415 -> R.string.ops_file_type_error
            429 -> R.string.work_rate_error
            else -> R.string.work_network_error
        },
    )
}

/**
 * Hosts one request's work order. Every state holder is remembered under request.id and token, so
 * opening another request or using a new token starts from fresh state, and the LaunchedEffect
 * with the same keys loads again. technicianId defaults to 0, so a non-admin caller that omits it
 * matches only a request whose technicianId is also 0 in the permission checks.
 */
@Composable
fun WorkOrderDialog(
    token: String,
    request: RequestStatus,
    canEdit: Boolean,
    technicianId: Int = 0,
    isAdmin: Boolean = false,
    repository: WorkOrderRepository = remember { WorkOrderRepository() },
    onChanged: () -> Unit = {},
    managerMode: Boolean = false,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null until a load succeeds, which keeps mayEdit and mayManageCall false and shows the empty
    // text.
    val work = remember(request.id, token) { mutableStateOf<WorkOrder?>(null) }
    val draft = remember(request.id, token) { mutableStateOf(WorkReport()) }
    // Starts true so the spinner shows and the buttons and dismissal stay disabled before the
    // first load has finished.
    val busy = remember(request.id, token) { mutableStateOf(true) }
    val error = remember(request.id, token) { mutableStateOf<String?>(null) }
    // Reset when an action starts and set when it succeeds.
    val saved = remember(request.id, token) { mutableStateOf(false) }
    val showFinalize = remember(request.id, token) { mutableStateOf(false) }
    // Defaults to "customer", the first value the hold picker offers; loadDialog falls back to the
    // same value when the server has no reason.
    val holdReason = remember(request.id, token) { mutableStateOf("customer") }
    val holdDate = remember(request.id, token) { mutableStateOf("") }
    val holdNote = remember(request.id, token) { mutableStateOf("") }
    val feedbackComment = remember(request.id, token) { mutableStateOf("") }
    val reviewNote = remember(request.id, token) { mutableStateOf("") }
    // Replaced by a fresh copy after each reload; permission and status checks read it, while the
    // title, the ids sent to repositories and the summary line read the original request.
    val currentRequest = remember(request.id, token) { mutableStateOf(request) }

    LaunchedEffect(token, request.id) {
        loadWorkOrder(
            token, request, repository, currentRequest, isAdmin, work, draft, holdReason, holdDate,
            holdNote, feedbackComment, reviewNote, context, error, busy,
        )
    }

    // Runs one action at a time through performWorkOrderAction, with this dialog's state.
    fun perform(block: suspend () -> Result<Unit>) {
        performWorkOrderAction(
            scope, busy, error, saved, onChanged, token, request, repository, currentRequest, isAdmin,
            work, draft, holdReason, holdDate, holdNote, feedbackComment, reviewNote, context, block,
        )
    }

    val savedReport = work.value?.report
    // Finalized only when finalizedAt is present and not blank; a null report or a blank timestamp
    // both give false.
    val finalized = savedReport?.finalizedAt?.isNotBlank() == true
    // Editing needs a loaded work order; the rest of the decision is left to mayEditWorkReport
    // with the caller's rights, both technician ids, the live status and the finalized flag.
    val mayEdit = work.value != null && mayEditWorkReport(
        canEdit, technicianId, currentRequest.value.technicianId, currentRequest.value.status, finalized,
    )
    // Call and hold controls need a loaded order, edit rights, being an admin or the assigned
    // technician, status TAKEN or VIDEO, and no finalized report; e.g. a non-admin technician 7 on
    // a request assigned to 7 in status TAKEN qualifies, but not once the report is finalized.
    val mayManageCall = work.value != null &&
        canEdit &&
        (isAdmin || technicianId == currentRequest.value.technicianId) &&
        listOf("TAKEN", "VIDEO").contains(currentRequest.value.status) &&
        !finalized
    // A null hold and a hold with active false both count as not on hold.
    val hasHold = work.value?.hold?.active == true
    // A live call puts the request in VIDEO; a finalized report on a request not yet closed makes
    // it closable.
    val callActive = currentRequest.value.status == "VIDEO"
    val closable = finalized && currentRequest.value.status != "CLOSED"

    // Composed alongside the main dialog while the flag is true; its confirm button comes from
    // WorkOrderDialogButton with the same state holders, and Back only clears the flag.
    if (showFinalize.value) {
        AlertDialog(
            onDismissRequest = { showFinalize.value = false },
            title = { Text(stringResource(R.string.work_finalize_confirm)) },
            text = { Text(stringResource(R.string.work_finalize_confirm_message)) },
            confirmButton = {
                WorkOrderDialogButton(
                    showFinalize, busy, error, saved, scope, token, request, currentRequest, repository, work, draft,
                    holdReason, holdDate, holdNote, feedbackComment, reviewNote, isAdmin, context, onChanged,
                )
            },
            dismissButton = {
                TextButton({ showFinalize.value = false }) {
                    Text(stringResource(R.string.work_back))
                }
            },
        )
    }

    // Outside taps and back presses are ignored while busy, and Close is disabled then too, so the
    // dialog cannot be dismissed while a load or action is running.
    AlertDialog(
        onDismissRequest = { if (!busy.value) onDismiss() },
        title = { Text("${request.requestNumber} · ${stringResource(R.string.work_title)}") },
        text = {
            // Manager mode (the supervisor's view) shows who works on the request, its call and the
            // review; every other caller gets the full work-order body.
            if (!managerMode) {
                WorkOrderDialogContent(
                    request, canEdit, token, busy, error, saved, scope, currentRequest, repository, work, draft,
                    holdReason, holdDate, holdNote, feedbackComment, reviewNote, isAdmin, context, mayEdit, onChanged,
                    hasHold, showFinalize, finalized, mayManageCall, technicianId,
                )
            } else Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Shown only for a finalized report on a request whose live status is not yet
                // CLOSED.
                if (closable) {
                    Text(
                        stringResource(R.string.work_closable),
                        color = MaterialTheme.colorScheme.tertiary,
                        fontWeight = FontWeight.SemiBold,
                    )
                }

                // Blank parts are dropped so no empty separators appear, e.g. serial "A", error
                // code "", technician "B" gives "A · B".
                Text(
                    listOf(
                        request.serial,
                        request.errorCode,
                        request.technicianName,
                    ).filter { it.isNotBlank() }.joinToString(" · "),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )

                // Shows the hold reason, then the resume time and the note only when each is
                // non-blank.
                if (hasHold) {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(
                            stringResource(R.string.work_on_hold) + ": " +
                                holdReasonText(work.value?.hold?.reason.orEmpty()),
                            color = MaterialTheme.colorScheme.error,
                            fontWeight = FontWeight.SemiBold,
                        )
                        if (!work.value?.hold?.resumeAt.isNullOrBlank()) {
                            Text(stringResource(R.string.work_resume_at_fmt, work.value?.hold?.resumeAt.orEmpty()))
                        }
                        if (!work.value?.hold?.note.isNullOrBlank()) {
                            Text(
                                work.value?.hold?.note.orEmpty(),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }

                if (callActive) {
                    Text(
                        stringResource(R.string.work_call_active),
                        color = MaterialTheme.colorScheme.tertiary,
                        fontWeight = FontWeight.SemiBold,
                    )
                }

                // The spinner and the error can appear together only briefly, because each action
                // clears the error before it starts.
                if (busy.value) CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
                error.value?.let {
                    Text(it, color = MaterialTheme.colorScheme.error)
                }
                if (finalized) {
                    Text(
                        stringResource(R.string.work_report_finalized),
                        color = MaterialTheme.colorScheme.tertiary,
                        fontWeight = FontWeight.SemiBold,
                    )
                }

                // Three cases in order: an editable form, a read-only saved report, or the empty
                // text when neither an editable order nor a saved report exists.
                if (mayEdit) {
                    ReportInput(draft.value, enabled = !busy.value) { draft.value = it }
                    Button(
                        onClick = {
                            perform {
                                // The draft is read when the click runs, so all edits made up to
                                // that moment are sent.
                                repository.save(
                                    token,
                                    request.id,
                                    draft.value,
                                )
                            }
                        },
                        enabled = !busy.value,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(stringResource(R.string.work_save_draft)) }

                    // Finalizing only opens the confirmation dialog; the request itself is sent
                    // from its confirm button.
                    Button(
                        onClick = { showFinalize.value = true },
                        enabled = !busy.value,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(stringResource(R.string.work_finalize)) }
                } else if (work.value != null && savedReport != null) {
                    // canEdit is passed as the right to see internal notes.
                    ReportView(savedReport, canEdit, isAdmin)

                    // Admins who can edit get a hint instead of the form when the report cannot be
                    // edited.
                    if (isAdmin && canEdit) {
                        Text(
                            stringResource(R.string.work_reopen_hint),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                } else {
                    Text(stringResource(R.string.work_empty))
                }

                if (mayManageCall) {
                    Text(stringResource(R.string.work_call_section), fontWeight = FontWeight.SemiBold)
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Starting is disabled while a call runs or while the request is on hold.
                        Button(
                            onClick = {
                                perform {
                                    // The startVideo result is mapped to Unit so it fits the
                                    // Result<Unit> that perform expects; its value is discarded.
                                    RequestRepository().startVideo(
                                        token,
                                        request.id,
                                    ).map { }
                                }
                            },
                            enabled = !busy.value && !callActive && !hasHold,
                            modifier = Modifier.weight(1f),
                        ) { Text(stringResource(R.string.work_start_call)) }

                        OutlinedButton(
                            onClick = {
                                perform {
                                    // Uses the call id from the latest loaded request, not from
                                    // the request passed in.
                                    SupportCallRepository().endCall(
                                        token,
                                        currentRequest.value.callId,
                                    )
                                }
                            },
                            enabled = !busy.value && callActive,
                            modifier = Modifier.weight(1f),
                        ) { Text(stringResource(R.string.work_end_call)) }
                    }

                    // Hold controls appear only during a live call with no active hold; reason,
                    // resume time and note are sent exactly as held in state.
                    if (callActive && !hasHold) {
                        Button(
                            onClick = {
                                perform {
                                    repository.hold(
                                        token,
                                        request.id,
                                        holdReason.value,
                                        holdDate.value,
                                        holdNote.value,
                                    )
                                }
                            },
                            enabled = !busy.value,
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(stringResource(R.string.work_hold)) }

                        WorkChoice(
                            selected = holdReason.value,
                            list = listOf("customer", "parts", "verification"),
                            label = { value -> holdReasonText(value) },
                            enabled = !busy.value,
                        ) { holdReason.value = it }

                        // Capped at 64 characters, with no format check here; a server rejection
                        // of kind resume_at_timezone_required shows the invalid-date message.
                        OutlinedTextField(
                            value = holdDate.value,
                            onValueChange = { holdDate.value = it.take(64) },
                            label = { Text(stringResource(R.string.work_resume_at_hint)) },
                            enabled = !busy.value,
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )

                        OutlinedTextField(
                            value = holdNote.value,
                            onValueChange = { holdNote.value = it.take(1000) },
                            label = { Text(stringResource(R.string.work_hold_note)) },
                            enabled = !busy.value,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }

                    // Resume is offered only when no call runs and a hold is active, the reverse
                    // of the hold controls above.
                    if (!callActive && hasHold) {
                        Button(
                            onClick = {
                                perform {
                                    repository.resume(
                                        token,
                                        request.id,
                                    )
                                }
                            },
                            enabled = !busy.value,
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(stringResource(R.string.work_resume)) }
                    }
                }

                // Approve and revision-needed send the same note, with approved set to true or
                // false.
                if (isAdmin) {
                    Text(stringResource(R.string.work_review_title), fontWeight = FontWeight.SemiBold)
                    OutlinedTextField(
                        value = reviewNote.value,
                        onValueChange = { reviewNote.value = it.take(1000) },
                        label = { Text(stringResource(R.string.work_review_note)) },
                        enabled = !busy.value,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Button(
                            onClick = {
                                perform {
                                    repository.review(
                                        token,
                                        request.id,
                                        true,
                                        reviewNote.value,
                                    )
                                }
                            },
                            enabled = !busy.value,
                            modifier = Modifier.weight(1f),
                        ) { Text(stringResource(R.string.work_approve)) }

                        OutlinedButton(
                            onClick = {
                                perform {
                                    repository.review(
                                        token,
                                        request.id,
                                        false,
                                        reviewNote.value,
                                    )
                                }
                            },
                            enabled = !busy.value,
                            modifier = Modifier.weight(1f),
                        ) { Text(stringResource(R.string.work_revision_needed)) }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss, enabled = !busy.value) {
                Text(stringResource(R.string.close))
            }
        },
    )
}

/**
 * Loads the request and its work order into the dialog state. `request` supplies the id and the
 * ticket id kept when the fresh copy has none.
 */
internal suspend fun loadDialog(
    token: String,
    request: RequestStatus,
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
) {
    // The request is fetched first; a failure here is ignored, currentRequest keeps its previous
    // value, and the work-order load below still runs.
    val requestResult = RequestRepository().getRequest(token, request.id)
    // Only a positive fresh ticket id replaces the passed one; e.g. fresh 0 or -1 with a passed 57
    // stores 57.
    requestResult.onSuccess { fresh ->
        // Keep the known ticket id when the fresh copy has none.
        currentRequest.value = fresh.copy(
            cwTicketId = fresh.cwTicketId.takeIf { it > 0 } ?: request.cwTicketId,
        )
    }

    // On success every editable holder is overwritten from the server copy, dropping local text
    // that was never saved; on failure the holders keep their values and only the error is set.
    repository.load(token, request.id)
        .onSuccess { order ->
            work.value = order
            // With no report yet, the draft becomes an empty WorkReport.
            draft.value = order.report ?: WorkReport()
            // A null hold, a null reason and a blank reason all fall back to "customer".
            holdReason.value = order.hold?.reason?.ifBlank { "customer" } ?: "customer"
            holdDate.value = order.hold?.resumeAt.orEmpty()
            holdNote.value = order.hold?.note.orEmpty()
            feedbackComment.value = order.report?.feedback?.comment.orEmpty()
            // Non-admins never get the stored review note into the field.
            reviewNote.value = if (isAdmin) order.report?.review?.note.orEmpty() else ""
        }
        .onFailure {
            error.value = workOrderError(context, it)
        }
}

/**
 * Runs one action at a time. The busy check and flag are set synchronously before the coroutine
 * starts, so a second click arriving before completion returns at once. Error and saved are
 * cleared first so the previous outcome does not show during the new action.
 */
internal fun performWorkOrderAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    saved: MutableState<Boolean>,
    onChanged: () -> Unit,
    token: String,
    request: RequestStatus,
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
    block: suspend () -> Result<Unit>,
) {
    if (busy.value) return
    busy.value = true
    error.value = null
    saved.value = false
    scope.launch {
        try {
            // On success the dialog reloads before onChanged runs, so the caller is told only
            // after fresh data is in place; a failed reload then sets error even though saved is
            // true.
            block()
                .onSuccess {
                    saved.value = true
                    loadDialog(
                        token, request, repository, currentRequest, isAdmin, work, draft, holdReason, holdDate,
                        holdNote, feedbackComment, reviewNote, context, error,
                    )
                    onChanged()
                }
                .onFailure {
                    // A failed action leaves all dialog state as it was, with no reload.
                    error.value = workOrderError(context, it)
                }
        } finally {
            // Clears busy also when block or the reload throws instead of returning a failed
            // Result, or when the coroutine is cancelled, so the dialog cannot stay locked.
            busy.value = false
        }
    }
}

/**
 * Holds no state: every change copies the given report with one field replaced and hands it to
 * onChange, so the caller must store the result and pass it back in for the field to update. Each
 * text field is cut to its limit, e.g. pasting 2500 characters into cause keeps the first 2000.
 */
@Composable
internal fun ReportInput(report: WorkReport, enabled: Boolean, onChange: (WorkReport) -> Unit) {
    OutlinedTextField(
        value = report.cause,
        onValueChange = { onChange(report.copy(cause = it.take(2000))) },
        label = { Text(stringResource(R.string.work_cause)) },
        enabled = enabled,
        minLines = 2,
        modifier = Modifier.fillMaxWidth(),
    )
    OutlinedTextField(
        value = report.workDone,
        onValueChange = { onChange(report.copy(workDone = it.take(8000))) },
        label = { Text(stringResource(R.string.work_done)) },
        enabled = enabled,
        minLines = 3,
        modifier = Modifier.fillMaxWidth(),
    )
    // Outcome is one of three fixed values; labels come from outcomeLabel.
    WorkChoice(
        selected = report.outcome,
        list = listOf("resolved", "unresolved", "onsite_required"),
        label = { value -> outcomeLabel(value) },
        enabled = enabled,
    ) { onChange(report.copy(outcome = it)) }

    OutlinedTextField(
        value = report.customerInstructions,
        onValueChange = { onChange(report.copy(customerInstructions = it.take(4000))) },
        label = { Text(stringResource(R.string.work_instructions)) },
        enabled = enabled,
        minLines = 2,
        modifier = Modifier.fillMaxWidth(),
    )
    // Internal notes carry a supporting notice under the field.
    OutlinedTextField(
        value = report.internalNotes,
        onValueChange = { onChange(report.copy(internalNotes = it.take(4000))) },
        label = { Text(stringResource(R.string.work_internal)) },
        supportingText = { Text(stringResource(R.string.work_internal_notice)) },
        enabled = enabled,
        minLines = 2,
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * Read-only report; optional parts appear only when non-blank. Internal notes need
 * canViewInternal, the review needs both canViewInternal and isAdmin, and feedback is shown to
 * anyone who sees the view.
 */
@Composable
internal fun ReportView(report: WorkReport, canViewInternal: Boolean, isAdmin: Boolean) {
    if (!report.finalizedAt.isNullOrBlank()) {
        Text(stringResource(R.string.work_finalized_at, report.finalizedAt))
    }
    if (!report.technicianName.isNullOrBlank()) {
        Text(report.technicianName)
    }

    Text(stringResource(R.string.work_cause) + ": " + report.cause)
    Text(stringResource(R.string.work_done) + ": " + report.workDone)
    // Styled as a heading so the outcome stands out from the text fields above.
    Text(
        outcomeText(report.outcome),
        style = MaterialTheme.typography.titleSmall,
    )
    if (!report.customerInstructions.isNullOrBlank()) {
        Text(stringResource(R.string.work_instructions) + ": " + report.customerInstructions)
    }
    if (canViewInternal && !report.internalNotes.isNullOrBlank()) {
        Text(stringResource(R.string.work_internal) + ": " + report.internalNotes)
    }
    // Feedback shows confirmed or rejected, then the comment when non-blank.
    report.feedback?.let { feedback ->
        Text(
            stringResource(
                if (feedback.confirmed) R.string.work_feedback_confirmed
                else R.string.work_feedback_rejected
            ),
        )
        if (!feedback.comment.isNullOrBlank()) {
            Text(feedback.comment)
        }
    }
    if (canViewInternal && isAdmin) {
        report.review?.let { review ->
            Text(
                stringResource(
                    if (review.approved) R.string.work_review_approved else R.string.work_review_rejected
                ),
            )
            if (!review.note.isNullOrBlank()) {
                Text(review.note)
            }
        }
    }
}

/**
 * Draws one full-width button per value and marks the one equal to selected with a check prefix; a
 * selected value not in list marks none. Selection is only reported through onSelect, so the
 * caller owns the state. label is composable so it can read string resources.
 */
@Composable
internal fun WorkChoice(
    selected: String,
    list: List<String>,
    label: @Composable (String) -> String,
    enabled: Boolean,
    onSelect: (String) -> Unit,
) {
    list.forEach { value ->
        OutlinedButton(
            onClick = { onSelect(value) },
            enabled = enabled,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text((if (selected == value) "✓ " else "") + label(value))
        }
    }
}

@Composable
internal fun holdReasonText(reason: String): String {
    // Any reason other than "customer" or "parts", including blank or unknown values, shows the
    // verification text.
    return when (reason) {
        "customer" -> stringResource(R.string.work_wait_customer)
        "parts" -> stringResource(R.string.work_wait_parts)
        else -> stringResource(R.string.work_wait_verification)
    }
}

@Composable
internal fun outcomeText(outcome: String): String {
    // Anything other than "resolved" or "onsite_required", e.g. "unresolved" or an empty string,
    // shows the unresolved text.
    return when (outcome) {
        "resolved" -> stringResource(R.string.work_resolved)
        "onsite_required" -> stringResource(R.string.work_onsite)
        else -> stringResource(R.string.work_unresolved)
    }
}
