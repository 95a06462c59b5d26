/*
 * Drives one technician session end to end: take request 1, run a video call, chat, hang up, run
 * an audio call, then join a call started through the API. A second LiveKit room member plays the
 * customer, and its replayed event stream is the evidence of what the technician published.
 * request() reads the server's view of callId, callMode and status. hangUp waits on both sides:
 * the dashboard coming back and the server clearing callId.
 */
package com.torronex.app

import android.Manifest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import io.livekit.android.LiveKit
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.LocalParticipant
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w600dp-h2600dp")
class CallsTest {
    private val standIn = StandInRule()
    private val compose = mainRule()

    @get:Rule
    val rules = mainChain(standIn, compose)

    /**
     * Re-read on every call, so the waits that poll it see the server's latest state.
     */
    private fun request() = JSONObject(compose.api(standIn, "/api/requests/1"))

    private fun hangUp() {
        compose.onNodeWithContentDescription(compose.text(R.string.video_hangup)).performClick()
        compose.waitForText(compose.text(R.string.tech_dashboard_title))
        // Waits up to 15 seconds for the server to set the request's callId back to 0.
        compose.waitUntil(15_000) { request().getInt("callId") == 0 }
        compose.waitForCount(compose.text(R.string.tech_status_fmt, "TAKEN"), 2)
    }

    @Test
    fun technicianCallsChatsAndHangsUp() {
        // Granted up front so the call screen can start the camera and microphone without a
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // The customer's side of the call: another participant of the request's LiveKit room.
        val other = LiveKit.create(RuntimeEnvironment.getApplication())
        runBlocking { other.connect("", "request-1|other") }
        // replayCache holds every event seen so far, so counting before and after an action shows
        // what that action added.
        val events = { other.events.events.replayCache }
        // Takes the participant of the latest connection event, which the assertions below treat
        // as the technician.
        fun technician() = events().filterIsInstance<RoomEvent.ParticipantConnected>().last().participant as LocalParticipant

        compose.signIn("marco", "marco123")
        compose.waitForText("TX-00001")
        compose.nth(compose.text(R.string.tech_take)).performClick()
        compose.waitForCount(compose.text(R.string.tech_status_fmt, "TAKEN"), 2)

        // Video: the technician joins the call's room with the camera and microphone on.
        compose.nth(compose.text(R.string.tech_start_video)).performClick()
        compose.waitForCallScreen()
        // A subscribed track on the other side means the technician published media.
        compose.waitUntil(15_000) { events().any { it is RoomEvent.TrackSubscribed } }
        assertEquals("marco", technician().identity?.value)
        assertEquals("video", request().getString("callMode"))
        compose.waitUntil(15_000) { technician().isMicrophoneEnabled }
        compose.onNodeWithContentDescription(compose.text(R.string.video_microphone)).performClick()
        compose.waitUntil(15_000) { !technician().isMicrophoneEnabled }
        // Turning the camera off must make the other side lose its subscription to that track.
        compose.onNodeWithContentDescription(compose.text(R.string.video_camera)).performClick()
        compose.waitUntil(15_000) { events().any { it is RoomEvent.TrackUnsubscribed } }

        // Chat: a message from the other side badges the closed chat; the reply reaches that side.
        runBlocking { other.localParticipant.publishData("Buongiorno".toByteArray()) }
        // The chat button carries "1" once the message arrives while the chat is closed.
        compose.waitUntil(15_000) {
            compose.onAllNodes(hasContentDescription(compose.text(R.string.video_chat_title)) and hasText("1")).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithContentDescription(compose.text(R.string.video_chat_title)).performClick()
        compose.waitForText("Buongiorno")
        compose.onNode(hasSetTextAction()).performTextInput("Arrivo subito")
        compose.onNodeWithContentDescription(compose.text(R.string.video_chat_send)).performClick()
        compose.waitUntil(15_000) {
            events().any { it is RoomEvent.DataReceived && String(it.data) == "Arrivo subito" }
        }
        // The chat's close button, the one control without a label.
        compose.onNode(hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text) and
            SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription)).performClick()
        hangUp()
        assertEquals("TAKEN", request().getString("status"))

        // Audio: the call is audio-only and publishes no camera.
        val tracks = events().count { it is RoomEvent.TrackSubscribed }
        compose.nth(compose.text(R.string.tech_audio_call)).performClick()
        compose.waitForCallScreen()
        compose.waitForText(compose.text(R.string.video_audio_waiting))
        assertEquals("audio", request().getString("callMode"))
        assertEquals(tracks, events().count { it is RoomEvent.TrackSubscribed })
        hangUp()

        // Join: a call started elsewhere on the request is joined from the board.
        val joins = events().count { it is RoomEvent.ParticipantConnected }
        // The call is started by a direct API post with a login made through standIn, so the app
        // learns of it only from the board.
        assertEquals(200, standIn.post(standIn.login("marco", "marco123"), "/api/requests/1/video"))
        compose.waitForText(compose.text(R.string.tech_join_video), 20_000)
        compose.nth(compose.text(R.string.tech_join_video)).performClick()
        compose.waitForCallScreen()
        // Exactly one new connection is expected: the technician joining the call's room.
        compose.waitUntil(15_000) { events().count { it is RoomEvent.ParticipantConnected } == joins + 1 }
        assertTrue(request().getInt("callId") > 0)
        hangUp()
        other.disconnect()
    }
}
