// Stand-in for the LiveKit Android client's participants (see io.livekit.android.room.Room): the
// local participant publishes its camera and data to the other Rooms connected to the same room.
package io.livekit.android.room.participant

import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication

open class Participant internal constructor() {
    /** Set from the token on connect. */
    var identity: Identity? = null
        internal set

    @JvmInline
    value class Identity(val value: String)
}

class LocalParticipant internal constructor(private val room: Room) : Participant() {
    /** The published camera track; null while the camera is off. */
    internal var camera: TrackPublication? = null

    var isMicrophoneEnabled = false
        private set

    /** There is no audio in the stand-in; only the state is kept. */
    suspend fun setMicrophoneEnabled(enabled: Boolean) {
        isMicrophoneEnabled = enabled
    }

    /** Publishes (TrackSubscribed for the others) or unpublishes (TrackUnsubscribed) a camera track. */
    suspend fun setCameraEnabled(enabled: Boolean) {
        val published = camera
        if (enabled && published == null) {
            val publication = TrackPublication(LocalVideoTrack())
            camera = publication
            room.toOthers(RoomEvent.TrackSubscribed(publication.track, this))
        } else if (!enabled && published != null) {
            camera = null
            room.toOthers(RoomEvent.TrackUnsubscribed(published.track, this))
        }
    }

    fun getTrackPublication(source: Track.Source): TrackPublication? =
        if (source == Track.Source.CAMERA) camera else null

    /** Delivers [data] to the room's other participants as DataReceived; fails while not connected. */
    suspend fun publishData(data: ByteArray): Result<Unit> {
        if (!room.isConnected) return Result.failure(IllegalStateException("Room is not connected"))
        room.toOthers(RoomEvent.DataReceived(data, this))
        return Result.success(Unit)
    }
}
