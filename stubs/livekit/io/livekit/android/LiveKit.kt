// Stand-in for the LiveKit Android client (io.livekit:livekit-android), which needs native WebRTC
// and a LiveKit server. Only what the app calls; rooms live in this process (see Room).
package io.livekit.android

import android.content.Context
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.room.Room

object LiveKit {
    /** A new, not yet connected [Room]. */
    fun create(appContext: Context): Room = Room(AudioSwitchHandler(appContext))
}
