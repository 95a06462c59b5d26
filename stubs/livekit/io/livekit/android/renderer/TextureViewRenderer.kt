// Stand-in for the LiveKit Android client's TextureViewRenderer: a plain View, since the stand-in
// tracks carry no frames.
package io.livekit.android.renderer

import android.content.Context
import android.view.View
import livekit.org.webrtc.VideoSink

class TextureViewRenderer(context: Context) : View(context), VideoSink {
    fun release() = Unit
}
