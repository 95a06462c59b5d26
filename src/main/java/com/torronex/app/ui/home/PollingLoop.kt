/*
 * Keeps the dashboard current for as long as the calling coroutine runs, alternating presence
 * calls with full dashboard refreshes into the same shared state holders that initialRefresh uses.
 */
package com.torronex.app.ui.home

import androidx.compose.runtime.MutableState

// Reports presence, then refreshes the dashboard every 5 seconds, reporting presence after each wait.
internal suspend fun pollDashboard(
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
    // Presence goes out once before the first refresh; its return value is ignored here.
    repository.presence(token)
    // The loop has no exit condition, so it ends only when the coroutine is cancelled (for example
    // while suspended in delay) or a call throws.
    while (true) {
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
        // The 5000 ms wait starts after a refresh finishes, so each cycle takes 5 s plus the
        // refresh time.
        kotlinx.coroutines.delay(5000)
        repository.presence(token)
    }
}
