/*
 * Shows a technician's queue of support requests, polls the board every three seconds, and lets
 * the technician take, call, rejoin or close each request. TechnicianHomeScreen owns the list,
 * error and call state, and each card action launches a coroutine that calls RequestRepository,
 * then reloads the board so the card reflects the server's state. Starting a call first asks
 * RequestRepository for a callId, then exchanges it with SupportCallRepository for a
 * VideoTokenInfo; once that is set, the screen renders VideoCallScreen instead of the queue. The
 * internal helpers repeat the card actions against caller-owned MutableState holders, and ReqCard
 * picks which buttons to show from the request's status string.
 */
package com.torronex.app.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.torronex.app.R
import com.torronex.app.data.RequestRepository
import com.torronex.app.data.SupportCallRepository
import com.torronex.app.data.model.RequestStatus
import com.torronex.app.data.model.VideoTokenInfo
import com.torronex.app.ui.video.VideoCallScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 技術員大廳 — 待辦佇列與狀態。
 * 可「接單」、發起視訊或語音、加入視訊與結案。
 */
@Composable
fun TechnicianHomeScreen(
    token: String,
    repository: RequestRepository = RequestRepository(),
    callRepository: SupportCallRepository = SupportCallRepository(),
    onBack: () -> Unit = {},
) {
    // Jobs launched in this scope are tied to this screen's place in composition, so they are
    // cancelled when it leaves; it is created before the early return, so it stays alive while a
    // call is shown.
    val scope = rememberCoroutineScope()
    // These states are remembered before the early return below, so the list and error survive the
    // switch to the call screen and back.
    var reqs by remember { mutableStateOf<List<RequestStatus>>(emptyList()) }
    var errorMsg by remember { mutableStateOf<String?>(null) }
    // 進行中視訊：token 取得後切換為 VideoCallScreen（與佇列輪詢互斥）
    var videoInfo by remember { mutableStateOf<VideoTokenInfo?>(null) }
    // Set just before videoInfo in each call path, so VideoCallScreen receives the right mode when
    // it is first composed.
    var audioOnly by remember { mutableStateOf(false) }

    // Returning here leaves out everything composed below, including the polling effect, which
    // Compose cancels; when the call screen's callback clears videoInfo, the queue is composed
    // again and polling restarts from a fresh effect.
    videoInfo?.let { info ->
        VideoCallScreen(info, audioOnly, token) { videoInfo = null }
        return
    }

    // 週期輪詢大廳（3s）
    LaunchedEffect(Unit) {
        // Runs until the effect is cancelled; a failed fetch keeps the last list on screen and
        // only sets the message, while a success clears it.
        while (true) {
            repository.board(token)
                .onSuccess { reqs = it; errorMsg = null }
                .onFailure { errorMsg = it.message }
            delay(3_000)
        }
    }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                stringResource(R.string.tech_queue_title),
                style = MaterialTheme.typography.headlineSmall,
            )
            Text(
                stringResource(R.string.tech_in_queue_fmt, reqs.count { it.status == "OPEN" }),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The last board error stays visible until a later successful reload clears it.
        errorMsg?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 8.dp), style = MaterialTheme.typography.bodyMedium) }
        // The empty-queue text is hidden while an error is shown, so a failed first fetch shows
        // only the error.
        if (reqs.isEmpty() && errorMsg == null) {
            Text(stringResource(R.string.tech_no_requests), modifier = Modifier.padding(top = 16.dp), style = MaterialTheme.typography.bodyMedium)
        }

        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth().padding(top = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each row reads its request by position from the current list, which is replaced
            // wholesale on every successful reload.
            items(reqs.size, key = ItemKeyLookup({ it.id }, reqs), contentType = ItemContentTypeLookup(NullItemContentType, reqs)) { idx ->
                val r = reqs[idx]
                ReqCard(
                    status = r,
                    onTake = { scope.launch {
                        // The result of take is ignored; the board is reloaded either way and
                        // shows whatever state the server now holds.
                        repository.take(token, r.id)
                        repository.board(token).onSuccess { reqs = it; errorMsg = null }
                            .onFailure { errorMsg = it.message }
                    }},
                    onStartVideo = { scope.launch {
                        // If startVideo fails, nothing else runs and only the error is shown; on
                        // success the board is reloaded before the token is fetched, so a failed
                        // token fetch leaves the refreshed queue and an error instead of a call.
                        repository.startVideo(token, r.id, false)
                            .onSuccess { callId ->
                                audioOnly = false
                                repository.board(token).onSuccess { reqs = it; errorMsg = null }
                                    .onFailure { errorMsg = it.message }
                                callRepository.videoToken(token, callId)
                                    .onSuccess { videoInfo = it }
                                    .onFailure { errorMsg = it.message }
                            }.onFailure { errorMsg = it.message }
                    }},
                    onStartAudio = { scope.launch {
                        // Same sequence as the video path, but it asks for an audio-only call and
                        // sets audioOnly to true before the call screen opens.
                        repository.startVideo(token, r.id, true)
                            .onSuccess { callId ->
                                audioOnly = true
                                repository.board(token).onSuccess { reqs = it; errorMsg = null }
                                    .onFailure { errorMsg = it.message }
                                callRepository.videoToken(token, callId)
                                    .onSuccess { videoInfo = it }
                                    .onFailure { errorMsg = it.message }
                            }.onFailure { errorMsg = it.message }
                    }},
                    onJoin = { scope.launch {
                        audioOnly = false
                        // Rejoining is always in video mode. It passes the request's callId, as the
                        // start paths pass the callId returned by startVideo.
                        callRepository.videoToken(token, r.callId)
                            .onSuccess { videoInfo = it }
                            .onFailure { errorMsg = it.message }
                    }},
                    onClose = { scope.launch {
                        // As with take, the close result is not checked; the reload that follows
                        // decides what the card shows.
                        repository.close(token, r.id)
                        repository.board(token).onSuccess { reqs = it; errorMsg = null }
                            .onFailure { errorMsg = it.message }
                    }},
                )
            }
        }

        TextButton(onClick = onBack, modifier = Modifier.padding(top = 8.dp)) { Text(stringResource(R.string.back)) }
    }
}

/**
 * Mirrors the inline onTake action, but writes through the MutableState holders the caller passes
 * in and returns the launched Job.
 */
internal fun take(scope: CoroutineScope, repository: RequestRepository, token: String, reqs: MutableState<List<RequestStatus>>, errorMsg: MutableState<String?>, id: Int) = scope.launch {
    repository.take(token, id)
    repository.board(token).onSuccess { reqs.value = it; errorMsg.value = null }
        .onFailure { errorMsg.value = it.message }
}

/**
 * Covers both start paths in one function: audio defaults to false for video, and audioOnly.value
 * takes the same value as the audio flag before the token is requested.
 */
internal fun startVideo(scope: CoroutineScope, repository: RequestRepository, token: String, callRepository: SupportCallRepository, audioOnly: MutableState<Boolean>, reqs: MutableState<List<RequestStatus>>, errorMsg: MutableState<String?>, videoInfo: MutableState<VideoTokenInfo?>, id: Int, audio: Boolean = false) = scope.launch {
    repository.startVideo(token, id, audio)
        .onSuccess { callId ->
            audioOnly.value = audio
            repository.board(token).onSuccess { reqs.value = it; errorMsg.value = null }
                .onFailure { errorMsg.value = it.message }
            callRepository.videoToken(token, callId)
                .onSuccess { videoInfo.value = it }
                .onFailure { errorMsg.value = it.message }
        }.onFailure { errorMsg.value = it.message }
}

// Rejoining is always in video mode. It passes the request's callId, as the start paths pass the
// callId returned by startVideo.
internal fun joinVideo(scope: CoroutineScope, callRepository: SupportCallRepository, token: String, audioOnly: MutableState<Boolean>, videoInfo: MutableState<VideoTokenInfo?>, errorMsg: MutableState<String?>, callId: Int) = scope.launch {
    audioOnly.value = false
    // On failure videoInfo is left unchanged, so the queue stays shown with the error, although
    // audioOnly has already been reset to false.
    callRepository.videoToken(token, callId)
        .onSuccess { videoInfo.value = it }
        .onFailure { errorMsg.value = it.message }
}

/**
 * Same shape as take: the close result is ignored and the board is reloaded to refresh the list
 * and clear or set the error.
 */
internal fun close(scope: CoroutineScope, repository: RequestRepository, token: String, reqs: MutableState<List<RequestStatus>>, errorMsg: MutableState<String?>, id: Int) = scope.launch {
    repository.close(token, id)
    repository.board(token).onSuccess { reqs.value = it; errorMsg.value = null }
        .onFailure { errorMsg.value = it.message }
}

/**
 * Renders one request as a card of text lines, with action buttons chosen by the status string;
 * the card only reports clicks, and the caller does all repository work.
 */
@Composable
internal fun ReqCard(
    status: RequestStatus,
    onTake: () -> Unit,
    onStartVideo: () -> Unit,
    onStartAudio: () -> Unit,
    onJoin: () -> Unit,
    onClose: () -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            // The queue position is shown only for OPEN requests with a positive position, so a
            // position of 0 or a non-OPEN status adds nothing after the serial.
            val pos = if (status.status == "OPEN" && status.position > 0) stringResource(R.string.tech_pos_fmt, status.position) else ""
            Text(
                "${status.requestNumber}  ${status.serial}$pos",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
            // A blank error code is shown as "-", and the technician's name is appended after a
            // dot separator only when it is not blank.
            Text(
                stringResource(R.string.error_title_fmt, status.errorCode.ifBlank { "-" }) +
                    if (status.technicianName.isNotBlank()) "  \u00b7  ${status.technicianName}" else "",
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 2.dp),
            )
            // Blank contact fields become null so listOfNotNull drops them; with only a phone
            // number, extras is a single entry and no separator appears.
            val phone = status.phone.takeIf { it.isNotBlank() }
            val email = status.email.takeIf { it.isNotBlank() }
            val extras = listOfNotNull(phone?.let { "\uD83D\uDCDE $it" }, email?.let { "\u2709 $it" }).joinToString("   ")
            // When both phone and email are blank, the whole line is skipped, so the availability
            // suffix is never shown without contact details.
            if (extras.isNotBlank()) {
                Text(extras + if (status.available) stringResource(R.string.tech_available_suffix) else "",
                     style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 2.dp))
            }
            // OPEN is drawn in the error colour and any other status in the primary colour.
            Text(
                stringResource(R.string.tech_status_fmt, status.status),
                style = MaterialTheme.typography.bodyMedium,
                color = if (status.status == "OPEN") MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                modifier = Modifier.padding(top = 4.dp),
            )
            // 通話結果（漏接/拒接/已接聽/響鈴中）提示
            val call = when (status.callResult) {
                "missed" -> stringResource(R.string.call_missed)
                "rejected" -> stringResource(R.string.call_rejected)
                "answered" -> stringResource(R.string.call_answered)
                "ringing" -> stringResource(R.string.call_ringing)
                else -> ""
            }
            // An empty or unrecognised callResult maps to "" and adds no line.
            if (call.isNotBlank()) {
                Text(call, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 2.dp))
            }
            // Only OPEN, TAKEN and VIDEO get buttons; any other status shows the card with no
            // actions.
            when (status.status) {
                "OPEN" -> Button(onClick = onTake, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) { Text(stringResource(R.string.tech_take)) }
                "TAKEN" -> {
                    Button(onClick = onStartVideo, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) { Text(stringResource(R.string.tech_start_video)) }
                    OutlinedButton(onClick = onStartAudio, modifier = Modifier.fillMaxWidth().padding(top = 6.dp)) { Text(stringResource(R.string.tech_audio_call)) }
                    OutlinedButton(onClick = onClose, modifier = Modifier.fillMaxWidth().padding(top = 6.dp)) { Text(stringResource(R.string.tech_cw_close)) }
                }
                "VIDEO" -> {
                    // 通話中：重新加入視訊；已漏接/拒接則可重撥。
                    Button(onClick = onJoin, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) { Text(stringResource(R.string.tech_join_video)) }
                    // Redial is offered only after a missed or rejected call and reuses
                    // onStartVideo, so it always starts a new video call, not an audio one.
                    if (status.callResult == "missed" || status.callResult == "rejected") {
                        OutlinedButton(onClick = onStartVideo, modifier = Modifier.fillMaxWidth().padding(top = 6.dp)) { Text(stringResource(R.string.call_redial)) }
                    }
                    OutlinedButton(onClick = onClose, modifier = Modifier.fillMaxWidth().padding(top = 6.dp)) { Text(stringResource(R.string.tech_cw_close)) }
                }
            }
        }
    }
}
