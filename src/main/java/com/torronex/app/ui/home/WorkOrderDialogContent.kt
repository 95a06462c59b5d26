/*
 * Renders the work-order panel for one service request as a scrolling column: request header, a
 * refresh action, current hold details, either an editable report draft or a read-only report,
 * hold controls, customer feedback, admin review, and finally the operations panel. Every piece of
 * state is a MutableState passed in, so the caller owns it, and each write here triggers
 * recomposition of this panel. Actions that reach the server go through performWorkOrderAction
 * with a lambda that does the specific repository call. The shared busy flag disables every button
 * and text field while one of those calls runs. The error and saved flags carry the result back to
 * the header.
 */
package com.torronex.app.ui.home

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.torronex.app.R
import com.torronex.app.data.WorkOrderRepository
import com.torronex.app.data.model.RequestStatus
import com.torronex.app.data.model.WorkOrder
import com.torronex.app.data.model.WorkReport
import com.torronex.app.data.validWorkResumeAt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Access flags such as editable, activeHold, finalized, mayHold, isStaff and isAdmin arrive as
 * plain values, so this function never derives them from work; the loaded hold in work and the
 * activeHold parameter are read independently.
 */
@Composable
internal fun WorkOrderDialogContent(
    request: RequestStatus,
    isStaff: Boolean,
    token: String,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    saved: MutableState<Boolean>,
    scope: CoroutineScope,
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
    editable: Boolean,
    onChanged: () -> Unit,
    activeHold: Boolean,
    finalize: MutableState<Boolean>,
    finalized: Boolean,
    mayHold: Boolean,
    technicianId: Int,
) {
    // The height cap of 540dp together with verticalScroll keeps the panel bounded; anything
    // taller than that scrolls inside the column instead of growing the dialog.
    Column(
        modifier = Modifier.fillMaxWidth().heightIn(max = 540.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(request.serial, style = MaterialTheme.typography.titleSmall)
        if (request.description.isNotBlank()) Text(request.description)
        // Only a positive originalRequestId counts as a link, so 0 or a negative id shows no line.
        if (currentRequest.value.originalRequestId > 0) {
            Text(stringResource(R.string.ops_linked_original, currentRequest.value.originalRequestId))
        }
        // The cockpit button needs both staff access and a positive ticket id; non-staff users
        // never see it, even when a ticket id exists.
        if (isStaff && currentRequest.value.cwTicketId > 0) {
            CwCockpitButton(token, currentRequest.value.cwTicketId, currentRequest.value.serial)
        }
        // These three lines are the shared feedback area for every action below, driven by the
        // busy, error and saved states.
        if (busy.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (saved.value) Text(stringResource(R.string.work_saved), color = MaterialTheme.colorScheme.primary)

        // Refresh clears any earlier error and saved notice before loading, so a stale message
        // never sits next to fresh data.
        OutlinedButton(
            onClick = {
                busy.value = true
                error.value = null
                saved.value = false
                scope.launch {
                    // The result is handled with onSuccess and onFailure, and busy is cleared
                    // afterwards in either case, so the button is re-enabled whether the load
                    // worked or not.
                    repository.load(token, request.id)
                        .onSuccess {
                            work.value = it
                            // A work order without a report seeds an empty WorkReport, so the
                            // inputs start blank rather than keeping a previous request's draft.
                            draft.value = it.report ?: WorkReport()
                            // Any reason outside the three known choices falls back to "customer",
                            // as does having no hold at all, so WorkChoice always has one of its
                            // options selected. For example, a stored reason of "other" becomes
                            // "customer".
                            holdReason.value = it.hold?.reason?.takeIf { reason -> reason in setOf("customer", "parts", "verification") } ?: "customer"
                            // With no hold, the date and note become empty strings, which clears
                            // text left over from an earlier load.
                            holdDate.value = it.hold?.resumeAt.orEmpty()
                            holdNote.value = it.hold?.note.orEmpty()
                        }
                        .onFailure { error.value = it.message ?: context.getString(R.string.work_load_error) }
                    busy.value = false
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
        ) { Text(stringResource(R.string.work_refresh)) }

        // This block appears only when the loaded work order has a hold whose active flag is true;
        // before any load, work is null and nothing is shown.
        work.value?.hold?.takeIf { it.active }?.let { hold ->
            Text(stringResource(R.string.work_on_hold), style = MaterialTheme.typography.titleSmall)
            Text(holdReasonText(hold.reason))
            // Blank resume dates and notes are left out rather than shown as empty lines.
            if (hold.resumeAt.isNotBlank()) Text(stringResource(R.string.work_resume_at_fmt, hold.resumeAt))
            if (hold.note.isNotBlank()) Text(hold.note)
            Text(
                stringResource(R.string.work_no_auto_call),
                style = MaterialTheme.typography.bodySmall,
            )
        }

        if (editable) {
            Text(
                stringResource(R.string.work_draft_notice),
                style = MaterialTheme.typography.bodySmall,
            )
            // Every edit replaces the whole draft and clears saved, so the "saved" notice never
            // refers to text that has since changed.
            ReportInput(draft.value, !busy.value) { updated ->
                draft.value = updated
                saved.value = false
            }
            OutlinedButton(
                onClick = {
                    performWorkOrderAction(scope, busy, error, saved, onChanged, token, request, repository, currentRequest, isAdmin, work, draft, holdReason, holdDate, holdNote, feedbackComment, reviewNote, context) {
                        saveWorkOrder(repository, token, request, draft)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
            ) { Text(stringResource(R.string.work_save_draft)) }
            // Finalizing makes no repository call here. It only checks that the trimmed cause and
            // work-done text each have at least 3 characters, then sets finalize to true. For
            // example, " ab " trims to "ab", which has length 2 and sets the required-fields
            // error.
            Button(
                onClick = {
                    if (draft.value.cause.trim().length < 3 || draft.value.workDone.trim().length < 3) {
                        error.value = context.getString(R.string.work_required)
                    } else {
                        finalize.value = true
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value && !activeHold,
            ) { Text(stringResource(R.string.work_finalize)) }
            if (activeHold) Text(stringResource(R.string.work_resume_before_finish), style = MaterialTheme.typography.bodySmall)
        } else {
            // In read-only mode the report is shown only to staff, or to anyone once the order is
            // finalized. Because let returns Unit, the elvis branch runs only when there is no
            // report or the takeIf check fails. It then shows the "no report" text if work is
            // loaded, and nothing if work was never loaded.
            work.value?.report?.takeIf { isStaff || finalized }?.let { ReportView(it, isStaff, isAdmin) }
                ?: if (work.value != null) Text(stringResource(R.string.work_no_report)) else Unit
        }

        if (mayHold) {
            HorizontalDivider()
            Text(stringResource(R.string.work_hold_title), style = MaterialTheme.typography.titleSmall)
            // With a hold active, the section offers only Resume; otherwise it shows the form for
            // placing a new hold.
            if (activeHold) {
                Button(
                    onClick = { performWorkOrderAction(scope, busy, error, saved, onChanged, token, request, repository, currentRequest, isAdmin, work, draft, holdReason, holdDate, holdNote, feedbackComment, reviewNote, context) { resumeWorkOrder(repository, token, request) } },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy.value,
                ) { Text(stringResource(R.string.work_resume)) }
            } else {
                // A request in "VIDEO" status gets a warning to end the call first; the hold
                // button below stays disabled in that state, because it is enabled only for
                // "TAKEN".
                if (currentRequest.value.status == "VIDEO") {
                    Text(
                        stringResource(R.string.work_end_call_hold),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                // These three reasons must match the set that refresh accepts, or a loaded reason
                // would be replaced by "customer".
                WorkChoice(holdReason.value, listOf("customer", "parts", "verification"), { holdReasonLabel(it) }, !busy.value) { holdReason.value = it }
                OutlinedTextField(
                    value = holdDate.value,
                    onValueChange = { holdDate.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy.value,
                    label = { Text(stringResource(R.string.work_hold_date)) },
                    supportingText = { Text(stringResource(R.string.work_hold_date_hint)) },
                )
                // Input is cut to 2000 characters, so a longer paste keeps only its first 2000.
                OutlinedTextField(
                    value = holdNote.value,
                    onValueChange = { holdNote.value = it.take(2000) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy.value,
                    label = { Text(stringResource(R.string.work_note)) },
                    minLines = 2,
                )
                Text(
                    stringResource(R.string.work_no_auto_call),
                    style = MaterialTheme.typography.bodySmall,
                )
                // The trimmed date is checked with validWorkResumeAt before anything is sent. An
                // invalid date only sets the error and does not touch busy, so the user can
                // correct it right away.
                Button(
                    onClick = {
                        if (!validWorkResumeAt(holdDate.value.trim())) {
                            error.value = context.getString(R.string.work_invalid_date)
                        } else {
                            performWorkOrderAction(scope, busy, error, saved, onChanged, token, request, repository, currentRequest, isAdmin, work, draft, holdReason, holdDate, holdNote, feedbackComment, reviewNote, context) { holdRequest(repository, token, request, holdReason, holdDate, holdNote) }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy.value && currentRequest.value.status == "TAKEN",
                ) { Text(stringResource(R.string.work_hold)) }
            }
        }

        // The feedback section is for non-staff users, and only after the order is finalized.
        if (!isStaff && finalized) {
            HorizontalDivider()
            Text(stringResource(R.string.work_feedback_title), style = MaterialTheme.typography.titleSmall)
            Text(stringResource(R.string.work_feedback_notice), style = MaterialTheme.typography.bodySmall)
            OutlinedTextField(
                value = feedbackComment.value,
                onValueChange = { feedbackComment.value = it.take(2000) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
                label = { Text(stringResource(R.string.work_comment)) },
                minLines = 2,
            )
            // Confirming the result accepts an empty comment. Reporting that the problem remains
            // needs at least 3 trimmed characters.
            Button(
                onClick = {
                    performWorkOrderAction(scope, busy, error, saved, onChanged, token, request, repository, currentRequest, isAdmin, work, draft, holdReason, holdDate, holdNote, feedbackComment, reviewNote, context) { sendFeedbackConfirmed(repository, token, request, feedbackComment) }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
            ) { Text(stringResource(R.string.work_confirm_result)) }
            OutlinedButton(
                onClick = {
                    if (feedbackComment.value.trim().length < 3) {
                        error.value = context.getString(R.string.work_comment_required)
                    } else {
                        performWorkOrderAction(scope, busy, error, saved, onChanged, token, request, repository, currentRequest, isAdmin, work, draft, holdReason, holdDate, holdNote, feedbackComment, reviewNote, context) { sendFeedbackProblemRemains(repository, token, request, feedbackComment) }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
            ) { Text(stringResource(R.string.work_problem_remains)) }
        }

        // Review needs staff access, the admin flag and a finalized order all together; its note
        // is capped at 4000 characters.
        if (isStaff && isAdmin && finalized) {
            HorizontalDivider()
            Text(stringResource(R.string.work_review_title), style = MaterialTheme.typography.titleSmall)
            OutlinedTextField(
                value = reviewNote.value,
                onValueChange = { reviewNote.value = it.take(4000) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
                label = { Text(stringResource(R.string.work_review_note)) },
                minLines = 2,
            )
            // Closing the request accepts an empty review note, while asking for a change needs at
            // least 3 trimmed characters.
            Button(
                onClick = { performWorkOrderAction(scope, busy, error, saved, onChanged, token, request, repository, currentRequest, isAdmin, work, draft, holdReason, holdDate, holdNote, feedbackComment, reviewNote, context) { sendReviewApproved(repository, token, request, reviewNote) } },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
            ) { Text(stringResource(R.string.work_close_request)) }
            OutlinedButton(
                onClick = {
                    if (reviewNote.value.trim().length < 3) {
                        error.value = context.getString(R.string.work_review_note_required)
                    } else {
                        performWorkOrderAction(scope, busy, error, saved, onChanged, token, request, repository, currentRequest, isAdmin, work, draft, holdReason, holdDate, holdNote, feedbackComment, reviewNote, context) { sendReviewChangeRequested(repository, token, request, reviewNote) }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
            ) { Text(stringResource(R.string.work_request_change)) }
        }

        // The panel's `canManage` receives `isStaff`, and `canOverride` receives `isAdmin`.
        // Swapping them changes who sees the panel's privileged operations.
        RequestOperationsPanel(
            token = token,
            request = currentRequest.value,
            canManage = isStaff,
            userId = technicianId,
            canOverride = isAdmin,
            onChanged = onChanged,
        )
    }
}
