/*
 * Turns on the local camera, marks it on and exposes its published camera track as the preview. A
 * failure leaves the call running with a status notice.
 */
package com.torronex.app.ui.video

import android.content.Context
import androidx.compose.runtime.MutableState
import com.torronex.app.R
import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import java.util.concurrent.CancellationException

@Suppress("TooGenericExceptionCaught")
internal suspend fun enableCamera(
    room: Room,
    context: Context,
    cameraOn: MutableState<Boolean>,
    localTrack: MutableState<VideoTrack?>,
    status: MutableState<String>,
) {
    try {
        room.localParticipant.setCameraEnabled(true)
        cameraOn.value = true
        // Null when there is no camera publication or its track is not a VideoTrack.
        localTrack.value = room.localParticipant
            .getTrackPublication(Track.Source.CAMERA)?.track as? VideoTrack
    } catch (ce: CancellationException) {
        // Rethrown so cancellation still stops the coroutine and is not reported as a missing
        // camera.
        throw ce
    } catch (e: Exception) {
        // No usable camera: keep the call alive and only surface a notice.
        status.value = context.getString(R.string.video_camera_unavailable)
    }
}
