/*
 * Builds the Compose rows for two request lists. The dashboard row puts RequestStatusDetails
 * inside a full-width Card and passes the shared callbacks through unchanged. The technician queue
 * row wraps ReqCard and builds its action lambdas from the given scope, repositories, token and
 * mutable states. Take, startVideo, joinVideo and close each receive the caller's states, so those
 * states stay owned by the caller.
 */
package com.torronex.app.ui.home

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.torronex.app.data.RequestRepository
import com.torronex.app.data.SupportCallRepository
import com.torronex.app.data.model.RequestStatus
import com.torronex.app.data.model.VideoTokenInfo
import kotlinx.coroutines.CoroutineScope

/**
 * One dashboard request row: the callbacks are shared by all rows, and each one gets this row's
 * request or its id.
 */
@Composable
internal fun RequestItem(
    request: RequestStatus,
    onWork: (RequestStatus) -> Unit,
    onTake: (Int) -> Unit,
    onAudio: (Int) -> Unit,
    onVideo: (Int) -> Unit,
    onTransfer: (RequestStatus) -> Unit,
    onJoin: (Int) -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        // The arguments are positional, so their order must match the parameter order of
        // RequestStatusDetails.
        RequestStatusDetails(
            request,
            onWork,
            onTake,
            onAudio,
            onVideo,
            onTransfer,
            onJoin,
        )
    }
}

/**
 * Renders one row of the technician queue, and each card action targets that row's request.
 */
@Composable
internal fun TechnicianQueueItem(
    status: RequestStatus,
    scope: CoroutineScope,
    repository: RequestRepository,
    token: String,
    callRepository: SupportCallRepository,
    reqsState: MutableState<List<RequestStatus>>,
    errorState: MutableState<String?>,
    audioOnlyState: MutableState<Boolean>,
    videoInfoState: MutableState<VideoTokenInfo?>,
) {
    // The video and audio buttons make the same startVideo call, except that audio adds a trailing
    // true. Join passes status.callId, while the other actions pass status.id.
    ReqCard(
        status = status,
        onTake = { take(scope, repository, token, reqsState, errorState, status.id) },
        onStartVideo = { startVideo(scope, repository, token, callRepository, audioOnlyState, reqsState, errorState, videoInfoState, status.id) },
        onStartAudio = { startVideo(scope, repository, token, callRepository, audioOnlyState, reqsState, errorState, videoInfoState, status.id, true) },
        onJoin = { joinVideo(scope, callRepository, token, audioOnlyState, videoInfoState, errorState, status.callId) },
        onClose = { close(scope, repository, token, reqsState, errorState, status.id) },
    )
}
