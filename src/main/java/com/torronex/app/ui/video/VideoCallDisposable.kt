package com.torronex.app.ui.video

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.torronex.app.data.SupportCallRepository
import com.torronex.app.data.model.VideoTokenInfo
import io.livekit.android.room.Room
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class VideoCallDisposable(
    private val window: Window?,
    private val room: Room,
    private val info: VideoTokenInfo,
    private val authToken: String,
    private val remotelyEnded: MutableState<Boolean>,
    private val calls: SupportCallRepository,
) : DisposableEffectResult {
    override fun dispose() {
        // A null window skips only this step; the room is still torn down.
        window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Disconnect runs before release so the room is left before its resources are freed.
        room.disconnect()
        room.release()
        // Tell the backend the call is over unless the other side already ended it;
        // fire-and-forget on IO because the screen is already gone.
        if (!remotelyEnded.value && info.callId > 0 && authToken.isNotBlank()) {
            CoroutineScope(Dispatchers.IO).launch { calls.endCall(authToken, info.callId) }
        }
    }
}
