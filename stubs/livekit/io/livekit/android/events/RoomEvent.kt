// Stand-in for the LiveKit Android client's room events (see io.livekit.android.room.Room): only
// the kinds the app and the stand-in use. Reconnecting/Reconnected are never sent, as there is no
// network to lose.
package io.livekit.android.events

import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.Track
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.transformWhile

sealed class RoomEvent {
    class ParticipantConnected(val participant: Participant) : RoomEvent()
    class ParticipantDisconnected(val participant: Participant) : RoomEvent()
    class TrackSubscribed(val track: Track, val participant: Participant) : RoomEvent()
    class TrackUnsubscribed(val track: Track, val participant: Participant) : RoomEvent()
    class DataReceived(val data: ByteArray, val participant: Participant?) : RoomEvent()
    object Reconnecting : RoomEvent()
    object Reconnected : RoomEvent()
    object Disconnected : RoomEvent()
}

/** A room's event stream; [events] replays everything sent since the Room was created. */
class EventListenable<out T> internal constructor(val events: SharedFlow<T>)

/** Collects the events up to and including [RoomEvent.Disconnected], which ends them. */
suspend inline fun <T> EventListenable<T>.collect(crossinline action: suspend (value: T) -> Unit) {
    events.transformWhile { emit(it); it !is RoomEvent.Disconnected }.collect { action(it) }
}
