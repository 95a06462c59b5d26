/*
 * Runs a single dashboard refresh by passing every state holder unchanged to
 * refreshTechnicianDashboard, so the caller's states receive whatever that refresh writes, with no
 * presence call and no repeat, unlike pollDashboard.
 */
package com.torronex.app.ui.home

import androidx.compose.runtime.MutableState

// Loads the dashboard once when the screen is first shown.
internal suspend fun initialRefresh(
    repository: com.torronex.app.data.RequestRepository,
    token: String,
    requests: MutableState<List<com.torronex.app.data.model.RequestStatus>>,
    error: MutableState<String?>,
    closedFrom: MutableState<String>,
    closedTo: MutableState<String>,
    closedRequests: MutableState<List<com.torronex.app.data.model.RequestStatus>>,
    technicians: MutableState<List<com.torronex.app.data.model.TechnicianStatus>>,
    technicianId: Int,
    available: MutableState<Boolean>,
    cwTickets: MutableState<com.torronex.app.data.model.CwTicketBoard?>,
    initialLoading: MutableState<Boolean>
) {
    // Arguments go in the same order as the parameters; the two functions share a signature, so a
    // new state added to one must be added to both.
    refreshTechnicianDashboard(
        repository,
        token,
        requests,
        error,
        closedFrom,
        closedTo,
        closedRequests,
        technicians,
        technicianId,
        available,
        cwTickets,
        initialLoading
    )
}
