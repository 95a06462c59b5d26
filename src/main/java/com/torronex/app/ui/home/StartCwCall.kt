/*
 * Chains three repository calls whose results are handled with onSuccess and onFailure, so each
 * step runs only after the previous one succeeded and gets that step's value. The customer's id
 * feeds startVideo, and the returned request id feeds videoToken. Outcomes are written into
 * Compose state holders shared with the caller.
 */
package com.torronex.app.ui.home

import androidx.compose.runtime.MutableState
import com.torronex.app.data.RequestRepository
import com.torronex.app.data.SupportCallRepository
import com.torronex.app.data.model.CwTicket
import com.torronex.app.data.model.CwTicketBoard
import com.torronex.app.data.model.RequestStatus
import com.torronex.app.data.model.TechnicianStatus
import com.torronex.app.data.model.VideoTokenInfo

/**
 * Contacts the ticket's customer, starts a call on the resulting request and fetches its token.
 * Any failure is shown as an error. The dashboard is refreshed afterwards in every case.
 */
internal suspend fun startCwCall(
    requestRepository: RequestRepository,
    token: String,
    ticket: CwTicket,
    audio: Boolean,
    callRepository: SupportCallRepository,
    audioOnly: MutableState<Boolean>,
    call: MutableState<VideoTokenInfo?>,
    error: MutableState<String?>,
    requests: MutableState<List<RequestStatus>>,
    closedFrom: MutableState<String>,
    closedTo: MutableState<String>,
    closedRequests: MutableState<List<RequestStatus>>,
    technicians: MutableState<List<TechnicianStatus>>,
    technicianId: Int,
    available: MutableState<Boolean>,
    cwTickets: MutableState<CwTicketBoard?>,
    initialLoading: MutableState<Boolean>,
) {
    // Each onFailure covers only its own step, so error gets the message of the first step that
    // failed and the later steps are skipped.
    requestRepository.contactCwCustomer(token, ticket)
        .onSuccess { customer ->
            requestRepository.startVideo(token, customer.id, audio)
                .onSuccess { requestId ->
                    audioOnly.value = audio
                    // audioOnly is set before this request, so it keeps the chosen mode even when
                    // fetching the token fails and call is left unchanged.
                    callRepository
                        .videoToken(token, requestId)
                        .onSuccess { videoToken -> call.value = videoToken }
                        .onFailure { error.value = it.message }
                }
                .onFailure { error.value = it.message }
        }
        .onFailure { error.value = it.message }
    // This runs only after the whole chain has finished, and it receives the same error holder
    // used above.
    refreshTechnicianDashboard(
        requestRepository,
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
        initialLoading,
    )
}
