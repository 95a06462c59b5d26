// Stand-in for the LiveKit Android client's tracks (see io.livekit.android.room.Room): a video
// track carries no frames; it only knows the renderers attached to it.
package io.livekit.android.room.track

import livekit.org.webrtc.VideoSink

abstract class Track internal constructor() {
    enum class Source { CAMERA }
}

open class VideoTrack internal constructor() : Track() {
    private val renderers = LinkedHashSet<VideoSink>()

    /** The renderers now attached. */
    val sinks: Set<VideoSink> get() = renderers

    fun addRenderer(renderer: VideoSink) {
        renderers.add(renderer)
    }

    fun removeRenderer(renderer: VideoSink) {
        renderers.remove(renderer)
    }
}

class LocalVideoTrack internal constructor() : VideoTrack() {
    var isFrontFacing = true
        private set

    fun switchCamera() {
        isFrontFacing = !isFrontFacing
    }
}

class TrackPublication internal constructor(val track: Track)
