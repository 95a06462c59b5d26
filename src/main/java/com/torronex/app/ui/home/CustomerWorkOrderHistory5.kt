package com.torronex.app.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.torronex.app.R
import com.torronex.app.data.model.RequestStatus

/**
 * Historical work requests of the customer, with loading, error and empty states.
 */
private class CustomerWorkOrderHistory5(
    private val requests: MutableState<List<RequestStatus>>,
    private val chosen: MutableState<RequestStatus?>,
    private val open: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.heightIn(max = 480.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(stringResource(R.string.work_history_limit), style = MaterialTheme.typography.bodySmall)
            if (busy.value) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            error.value?.let { message ->
                Text(message, color = MaterialTheme.colorScheme.error)
            }
            // The empty message appears only once loading has finished without an error, so it
            // never shows during a load or next to an error message.
            if (!busy.value &&
                requests.value.isEmpty() &&
                error.value == null
            ) {
                Text(stringResource(R.string.work_history_empty))
            }
            // The list is capped below the column's 480 dp so the header, progress bar and
            // messages above it stay visible.
            LazyColumn(
                modifier = Modifier.heightIn(max = 380.dp),
            ) {
                // The list is read once, so the item count and the key lookup use the same
                // snapshot.
                val list = requests.value
                // Keys are request ids, so they must be unique; LazyColumn rejects duplicate keys.
                items(list.size, key = { index -> list[index].id }) { index ->
                    customerWorkOrderHistoryItem(list, chosen, open, index)
                }
            }
        }
    }
}
