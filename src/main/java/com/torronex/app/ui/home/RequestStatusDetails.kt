/*
 * Lays out one request as a padded column of details, followed by the actions its status allows,
 * and sends each tap back to the caller through the callbacks. Optional text lines appear only
 * when they have content. The status string decides which buttons appear: OPEN can be taken, TAKEN
 * offers audio, video and transfer, and VIDEO offers joining the call and transfer. Being on hold
 * disables only the TAKEN actions.
 */
package com.torronex.app.ui.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.torronex.app.R
import com.torronex.app.data.model.RequestStatus

@Composable
internal fun ColumnScope.RequestStatusDetails(
    request: RequestStatus,
    onWork: (RequestStatus) -> Unit,
    onTake: (Int) -> Unit,
    onAudio: (Int) -> Unit,
    onVideo: (Int) -> Unit,
    onTransfer: (RequestStatus) -> Unit,
    onJoin: (Int) -> Unit,
) {
              Column(Modifier.padding(14.dp)) {
                  Text("${request.requestNumber} · ${request.serial}", fontWeight = FontWeight.Bold)
                  // A blank or whitespace-only error code becomes a dash, so the format string
                  // always gets a value.
                  Text(stringResource(R.string.error_title_fmt, request.errorCode.ifBlank { "-" }))
                  if (request.technicianName.isNotBlank()) {
                      Text(request.technicianName, style = MaterialTheme.typography.bodySmall)
                  }
                  Text(stringResource(R.string.tech_status_fmt, request.status), color = MaterialTheme.colorScheme.primary)
                  // The badge shows for any priority except the exact lowercase string normal,
                  // including an empty priority.
                  if (request.priority != "normal") {
                      Text(stringResource(R.string.ops_priority_badge, request.priority), color = MaterialTheme.colorScheme.error)
                  }
                  if (request.description.isNotBlank()) Text(request.description, style = MaterialTheme.typography.bodySmall)
                  // The work-log button appears for every status and passes the whole request, not
                  // just its id.
                  OutlinedButton(onClick = { onWork(request) }, modifier = Modifier.fillMaxWidth()) {
                      Text(stringResource(R.string.work_mode_log))
                  }
                  if (request.onHold) {
                      Text(stringResource(R.string.work_on_hold), color = MaterialTheme.colorScheme.tertiary)
                  }
                  // Matching is exact and case-sensitive, so any other status, including a
                  // lowercase one, shows no action button.
                  when (request.status) {
                      "OPEN" -> Button(onClick = { onTake(request.id) }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
                          Text(stringResource(R.string.tech_take))
                      }
                      "TAKEN" -> {
                          // While on hold, the audio, video and transfer buttons stay visible but
                          // cannot be tapped.
                          Button(onClick = { onAudio(request.id) }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp), enabled = !request.onHold) {
                              Text(stringResource(R.string.tech_audio_call))
                          }
                          OutlinedButton(onClick = { onVideo(request.id) }, modifier = Modifier.fillMaxWidth(), enabled = !request.onHold) {
                              Text(stringResource(R.string.tech_start_video))
                          }
                          OutlinedButton(onClick = { onTransfer(request) }, modifier = Modifier.fillMaxWidth(), enabled = !request.onHold) {
                              Text(stringResource(R.string.tech_transfer))
                          }
                      }
                      "VIDEO" -> {
                          // Joining passes the call id rather than the request id, and these two
                          // buttons stay enabled even when the request is on hold.
                          Button(onClick = { onJoin(request.callId) }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
                              Text(stringResource(R.string.tech_join_video))
                          }
                          OutlinedButton(onClick = { onTransfer(request) }, modifier = Modifier.fillMaxWidth()) {
                              Text(stringResource(R.string.tech_transfer))
                          }
                      }
                  }
              }
}
