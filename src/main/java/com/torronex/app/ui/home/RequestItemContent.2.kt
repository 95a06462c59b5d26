package com.torronex.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.torronex.app.data.RequestRepository
import com.torronex.app.data.SupportCallRepository
import com.torronex.app.data.model.RequestStatus
import com.torronex.app.data.model.VideoTokenInfo
import kotlinx.coroutines.CoroutineScope

/**
 * Renders one request row, and each card action targets that row's request.
 */
class RequestItemContent(
    private val items: List<RequestStatus>,
    private val scope: CoroutineScope,
    private val repository: RequestRepository,
    private val token: String,
    private val callRepository: SupportCallRepository,
    private val reqsState: MutableState<List<RequestStatus>>,
    private val errorState: MutableState<String>,
    private val audioOnlyState: MutableState<Boolean>,
    private val videoInfoState: MutableState<VideoTokenInfo?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // Reads the items list given at construction, not reqsState, so index must fall inside
        // items.
        val status = items[index]
        ReqCard(
            status = status,
            onTake = { take(scope, repository, token, reqsState, errorState, status.id) },
            onStartVideo = { startVideo(scope, repository, token, callRepository, audioOnlyState, reqsState, errorState, videoInfoState, status.id) },
            onStartAudio = { startVideo(scope, repository, token, callRepository, audioOnlyState, reqsState, errorState, videoInfoState, status.id, true) },
            onJoinCall = { joinVideo(scope, callRepository, token, audioOnlyState, videoInfoState, errorState, status.callId) },
            onClose = { close(scope, repository, token, reqsState, errorState, status.id) },
        )
    }
}
