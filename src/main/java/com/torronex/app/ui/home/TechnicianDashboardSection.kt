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
import com.torronex.app.data.model.RequestStatus
import com.torronex.app.data.model.TechnicianStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shows the explanation text and one button per eligible technician; tapping a button transfers
 * this request to that technician.
 */
@Composable
private fun TechnicianDashboardSection(
    technicianId: Int,
    scope: CoroutineScope,
    repository: RequestRepository,
    token: String,
    request: RequestStatus,
    technicians: MutableState<List<TechnicianStatus>>,
    error: MutableState<String?>,
    transferRequest: MutableState<RequestStatus?>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(R.string.transfer_consent_explanation))
        LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Only other technicians that are currently online can take over the request
            val techs = technicians.value.filter { it.id != technicianId && it.online }
            // With no other online technician the list is empty and only the explanation text
            // shows.
            items(techs) { tech ->
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            // Success clears transferRequest; failure leaves it set and stores the
                            // exception message in error.
                            repository.transferRequest(token, request.id, tech.id)
                                .onSuccess { transferRequest.value = null }
                                .onFailure { error.value = it.message }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(tech.name) }
            }
        }
    }
}
