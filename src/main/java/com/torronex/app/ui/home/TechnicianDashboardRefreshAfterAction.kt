/*
 * Gives the refresh that runs after a dashboard action its own entry point, passing every state
 * holder straight to refreshTechnicianDashboard.
 */
package com.torronex.app.ui.home

import androidx.compose.runtime.MutableState
import com.torronex.app.data.RequestRepository
import com.torronex.app.data.model.CwTicketBoard
import com.torronex.app.data.model.RequestStatus
import com.torronex.app.data.model.TechnicianStatus

/**
 * All twelve arguments go through unchanged and in declared order, so the caller's MutableState
 * objects are the ones that get updated; the return type is inferred from that call, and a new
 * required parameter there must be added here too.
 */
suspend fun refreshDashboardAfterAction(
    repository: RequestRepository,
    token: String,
    requests: MutableState<List<RequestStatus>>,
    error: MutableState<String?>,
    closedFrom: MutableState<String>,
    closedTo: MutableState<String>,
    closedRequests: MutableState<List<RequestStatus>>,
    technicians: MutableState<List<TechnicianStatus>>,
    technicianId: Int,
    available: MutableState<Boolean>,
    cwTickets: MutableState<CwTicketBoard?>,
    initialLoading: MutableState<Boolean>
) = refreshTechnicianDashboard(repository, token, requests, error, closedFrom, closedTo, closedRequests, technicians, technicianId, available, cwTickets, initialLoading)
