// Stand-in for the LiveKit Android client's WebRTC VideoSink: what a video track renders into.
// The stand-in tracks carry no frames, so it has no members.
package livekit.org.webrtc

interface VideoSink
