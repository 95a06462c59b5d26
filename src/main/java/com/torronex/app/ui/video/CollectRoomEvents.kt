/*
 * Mirrors LiveKit room events into caller-owned Compose state until the collecting coroutine
 * stops. It tracks the remote video, turns small data packets into chat messages, counts unread
 * ones while chat is hidden, and keeps connection status, with a disconnect also resetting local
 * camera and mic state.
 */
package com.torronex.app.ui.video

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.torronex.app.R
import io.livekit.android.events.RoomEvent
import io.livekit.android.events.collect
import io.livekit.android.room.Room
import io.livekit.android.room.track.VideoTrack

internal suspend fun collectRoomEvents(
    room: Room,
    context: Context,
    messages: SnapshotStateList<ChatMsg>,
    remoteTrack: MutableState<VideoTrack?>,
    showChat: MutableState<Boolean>,
    unread: MutableState<Int>,
    connected: MutableState<Boolean>,
    status: MutableState<String>,
    cameraOn: MutableState<Boolean>,
    micOn: MutableState<Boolean>,
    localTrack: MutableState<VideoTrack?>,
) {
    room.events.collect { ev ->
        when (ev) {
            is RoomEvent.TrackSubscribed -> {
                val t = ev.track
                // Only video tracks are kept, and a newer subscription replaces the one shown.
                if (t is VideoTrack) remoteTrack.value = t
            }
            is RoomEvent.TrackUnsubscribed -> {
                // Compared by identity, so unsubscribing any other track leaves the shown video in
                // place.
                if (ev.track === remoteTrack.value) remoteTrack.value = null
            }
            is RoomEvent.DataReceived -> {
                // Payloads over 4096 bytes are dropped without a message or unread bump.
                if (ev.data.size > 4096) return@collect
                val text = String(ev.data, Charsets.UTF_8)
                val from = ev.participant?.identity?.value
                    ?: context.getString(R.string.video_sender_other)
                // Blank payloads add no message and no unread count.
                if (text.isNotBlank()) {
                    messages.add(ChatMsg(from, text, false))
                    // Caps history at 200: adding the 201st message removes the oldest, so the
                    // size stays 200.
                    if (messages.size > 200) {
                        messages.removeAt(0)
                    }
                    if (!showChat.value) unread.value = unread.value + 1
                }
            }
            is RoomEvent.Reconnecting -> {
                connected.value = false
                status.value = context.getString(R.string.video_reconnecting)
            }
            is RoomEvent.Reconnected -> {
                connected.value = true
                status.value = context.getString(R.string.video_in_call)
            }
            is RoomEvent.Disconnected -> {
                // Also clears camera, mic and preview so the controls match the ended call.
                connected.value = false
                cameraOn.value = false
                micOn.value = false
                localTrack.value = null
                status.value = context.getString(R.string.video_call_ended)
            }
            else -> Unit // ignore other room events (e.g. participant join/leave)
        }
    }
}
