/*
 * Gives a refresh the user starts on demand its own entry point, handing every state holder
 * directly to refreshTechnicianDashboard.
 */
package com.torronex.app.ui.home

import androidx.compose.runtime.MutableState
import com.torronex.app.data.RequestRepository
import com.torronex.app.data.model.CwTicketBoard
import com.torronex.app.data.model.RequestStatus
import com.torronex.app.data.model.TechnicianStatus

/**
 * Every argument reaches refreshTechnicianDashboard unchanged and in the order declared, so it
 * writes into the caller's own MutableState objects. The return type follows that call, and any
 * new required parameter there must be passed here too.
 */
suspend fun refreshDashboardOnDemand(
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
