// Stand-in for the LiveKit Android client's Room: no server and no WebRTC. Rooms live in this
// process, in one registry keyed by room name; every Room connected under a name is a participant
// of that room, so a second Room connected in the same process with a token for the same room is
// "another participant".
//
// Token format (what the backend issues as the video token): "<room name>|<identity>", split at
// the first '|', e.g. "request-7|customer". It is read only by parseToken below; a token without
// '|' fails connect. The url passed to connect is not used.
//
// Events: each Room's events are kept and replayed to every collector (a late collector sees the
// whole history); io.livekit.android.events.collect ends after RoomEvent.Disconnected. A Room is
// used for one connection.
package io.livekit.android.room

import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import kotlinx.coroutines.flow.MutableSharedFlow

/** Connected Rooms by room name, process-wide; also the lock for joining, leaving and sending. */
private val registry = HashMap<String, MutableList<Room>>()

class Room internal constructor(val audioHandler: AudioSwitchHandler) {
    private val bus = MutableSharedFlow<RoomEvent>(replay = Int.MAX_VALUE)
    val events = EventListenable<RoomEvent>(bus)
    val localParticipant = LocalParticipant(this)

    /** The name of the room joined; null while not connected. */
    private var joined: String? = null
    internal val isConnected get() = joined != null

    /** Joins the room [token] names as the identity it names; the others see ParticipantConnected. */
    @Suppress("UNUSED_PARAMETER")
    suspend fun connect(url: String, token: String) {
        val (name, identity) = parseToken(token)
        localParticipant.identity = Participant.Identity(identity)
        audioHandler.start()
        synchronized(registry) {
            val members = registry.getOrPut(name) { mutableListOf() }
            for (other in members) {
                other.bus.tryEmit(RoomEvent.ParticipantConnected(localParticipant))
                // Tracks already published reach the newcomer as subscriptions.
                other.localParticipant.camera?.let {
                    bus.tryEmit(RoomEvent.TrackSubscribed(it.track, other.localParticipant))
                }
            }
            members.add(this)
            joined = name
        }
    }

    /** Leaves the room: the others lose this participant's tracks and see ParticipantDisconnected. */
    fun disconnect() {
        synchronized(registry) {
            val name = joined ?: return
            localParticipant.camera?.let { toOthers(RoomEvent.TrackUnsubscribed(it.track, localParticipant)) }
            toOthers(RoomEvent.ParticipantDisconnected(localParticipant))
            localParticipant.camera = null
            registry[name]?.let { members ->
                members.remove(this)
                if (members.isEmpty()) registry.remove(name)
            }
            joined = null
        }
        audioHandler.stop()
        bus.tryEmit(RoomEvent.Disconnected)
    }

    fun release() = disconnect()

    /** The real client binds the renderer to its EGL context; the stand-in has no frames to draw. */
    @Suppress("UNUSED_PARAMETER")
    fun initVideoRenderer(renderer: TextureViewRenderer) = Unit

    /** Sends [event] to every other participant of the room joined. */
    internal fun toOthers(event: RoomEvent) = synchronized(registry) {
        registry[joined]?.forEach { if (it !== this) it.bus.tryEmit(event) }
    }
}

private fun parseToken(token: String): Pair<String, String> {
    val parts = token.split('|', limit = 2)
    require(parts.size == 2) { "Invalid token" }
    return parts[0] to parts[1]
}
