/*
 * Shows a transfer-consent explanation above a scrolling list with one full-width button per other
 * online technician, labelled with that technician's name. Each button's click handler is a
 * TransferRequestAction built during composition from the repository, token, the request, the
 * chosen technician, the coroutine scope and every state holder the caller passes in.
 */
package com.torronex.app.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.torronex.app.R
import com.torronex.app.data.RequestRepository
import com.torronex.app.data.model.CwTicketBoard
import com.torronex.app.data.model.RequestStatus
import com.torronex.app.data.model.TechnicianStatus
import kotlinx.coroutines.CoroutineScope

/**
 * Of the state holders, only technicians is read here; the others go unread straight into
 * TransferRequestAction.
 */
@Composable
internal fun TechnicianDashboardSection(
    technicianId: Int,
    scope: CoroutineScope,
    repository: RequestRepository,
    token: String,
    request: RequestStatus,
    technicians: MutableState<List<TechnicianStatus>>,
    error: MutableState<String?>,
    transferRequest: MutableState<RequestStatus?>,
    requests: MutableState<List<RequestStatus>>,
    closedFrom: MutableState<String>,
    closedTo: MutableState<String>,
    closedRequests: MutableState<List<RequestStatus>>,
    available: MutableState<Boolean>,
    cwTickets: MutableState<CwTicketBoard?>,
    initialLoading: MutableState<Boolean>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(R.string.transfer_consent_explanation))
        // The filter runs inside the list content, so a change to technicians.value reshapes the
        // buttons. If no other technician is online, only the explanation text shows.
        LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Only other technicians that are currently online can take over the request
            val techs = technicians.value.filter { it.id != technicianId && it.online }
            // Example: technicianId 3 with technicians 3 online, 5 offline and 7 online gives a
            // single button, for 7.
            items(techs) { tech ->
                // The dialog closes in this same click, without waiting on the transfer's outcome.
                OutlinedButton(
                    onClick = TransferRequestAction(
                        repository, token, request, tech, scope, error, requests, closedFrom, closedTo,
                        closedRequests, technicians, technicianId, available, cwTickets, initialLoading, transferRequest,
                    ),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(tech.name) }
            }
        }
    }
}
