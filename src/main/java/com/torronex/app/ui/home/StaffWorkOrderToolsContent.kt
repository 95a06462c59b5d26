/*
 * Shows a height-capped panel of staff work-order tools driven entirely by caller-owned
 * MutableState values. The panel reads busy, error and requests to pick which status rows and list
 * items appear. Its button writes manual and open, and each list row is handed chosen and open.
 */
package com.torronex.app.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.torronex.app.R
import com.torronex.app.data.model.RequestStatus

@Composable
internal fun StaffWorkOrderToolsContent(
    manual: MutableState<Boolean>,
    open: MutableState<Boolean>,
    requests: MutableState<List<RequestStatus>>,
    chosen: MutableState<RequestStatus?>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // The outer column caps at 500dp and the list inside at 350dp, leaving room for the button and
    // status rows.
    Column(
        modifier = Modifier.heightIn(max = 500.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Switching to manual entry also closes this panel by clearing open in the same click.
        Button(
            onClick = {
                manual.value = true
                open.value = false
            },
            modifier = Modifier.fillMaxWidth(),
            content = { Text(stringResource(R.string.work_manual_request)) }
        )
        if (busy.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Text(stringResource(R.string.work_choose_request), style = MaterialTheme.typography.bodySmall)
        // The empty message is held back while busy is true, so an empty list during loading shows
        // only the progress bar.
        if (!busy.value && requests.value.isEmpty()) {
            Text(stringResource(R.string.work_history_empty))
        }
        LazyColumn(
            modifier = Modifier.heightIn(max = 350.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Keys come from the request id, so ids must be unique within the list; a repeated id
            // makes LazyColumn throw. Tapping a row stores that request in chosen and closes the
            // panel.
            val list = requests.value
            // Both the key lambda and each row read the same captured list, so their indexes stay
            // consistent.
            items(list.size, key = { index -> list[index].id }) { index ->
                StaffRequestItem(list, chosen, open, index)
            }
        }
    }
}
