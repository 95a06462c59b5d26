/*
 * Packages the transfer of one request to one technician as a no-argument callback, capturing the
 * repository, token and every dashboard state holder. Invoking it hands the transfer to runAction
 * together with those same states, then clears transferRequest.
 */
package com.torronex.app.ui.home

import androidx.compose.runtime.MutableState

// Transfers the request to the chosen technician and closes the transfer dialog.
internal class TransferRequestAction(
    private val repository: com.torronex.app.data.RequestRepository,
    private val token: String,
    private val request: com.torronex.app.data.model.RequestStatus,
    private val tech: com.torronex.app.data.model.TechnicianStatus,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val error: MutableState<String?>,
    private val requests: MutableState<List<com.torronex.app.data.model.RequestStatus>>,
    private val closedFrom: MutableState<String>,
    private val closedTo: MutableState<String>,
    private val closedRequests: MutableState<List<com.torronex.app.data.model.RequestStatus>>,
    private val technicians: MutableState<List<com.torronex.app.data.model.TechnicianStatus>>,
    private val technicianId: Int,
    private val available: MutableState<Boolean>,
    private val cwTickets: MutableState<com.torronex.app.data.model.CwTicketBoard?>,
    private val initialLoading: MutableState<Boolean>,
    private val transferRequest: MutableState<com.torronex.app.data.model.RequestStatus?>
) : () -> Unit {
    override fun invoke() {
        // The lambda returns the Result of transferRequestToTechnician to runAction, so any
        // handling of success or failure, including what reaches error, happens inside runAction
        // rather than here.
        runAction(scope, error, repository, token, requests, closedFrom, closedTo, closedRequests, technicians, technicianId, available, cwTickets, initialLoading) {
            transferRequestToTechnician(repository, token, request, tech)
        }
        // Runs once runAction returns and never looks at the transfer's Result, so the dialog
        // closes whether the transfer succeeded or failed.
        setTransferRequest(transferRequest, null)
    }
}
