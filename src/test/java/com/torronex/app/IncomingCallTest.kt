package com.torronex.app

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.torronex.app.data.AuthRepository
import com.torronex.app.data.DeviceRepository
import com.torronex.app.data.MachineRepository
import com.torronex.app.data.RequestRepository
import com.torronex.app.data.SupportCallRepository
import com.torronex.app.ui.call.IncomingCallActivity
import com.torronex.stub.BackendStandIn.CallResult
import io.livekit.android.LiveKit
import io.livekit.android.events.RoomEvent
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IncomingCallTest {
    private val standIn = StandInRule()
    // The screen's effects resume on the main thread, as on a device, where its toasts can be shown.
    @OptIn(ExperimentalTestApi::class)
    private val compose = createEmptyComposeRule(effectContext = MainThreadTestDispatcher())

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, so the origin is read only once the rule has started the server.
     */
    private val origin get() = standIn.server.origin
    private val staffToken by lazy { runBlocking { AuthRepository(origin).login("marco", "marco123") }.getOrThrow().token }

    /** Marco calls the customer's device of machine 70277770 about request 1: the screen as the push opens it. */
    private fun ringingCall(mode: String): ActivityScenario<IncomingCallActivity> {
        runBlocking {
            val machine = MachineRepository(origin).machineSession("""{"shopId":"SHOP-01","machineId":"70277770"}""", "70277770").getOrThrow()
            DeviceRepository(origin).register(machine.token, machine.serial, "fcm-token-of-the-customer-device").getOrThrow()
            RequestRepository(origin).startVideo(staffToken, 1, audio = mode == "audio").getOrThrow()
        }
        // last() takes the newest push, so each call of ringingCall in the same test launches the
        // call it just started.
        val push = standIn.server.pushes.last().data
        return ActivityScenario.launch(IncomingCallActivity.newIntent(
            app, push.getValue("callId").toInt(), push.getValue("requestId").toInt(), push.getValue("url"),
            push.getValue("room"), push.getValue("token"), push.getValue("caller"), push.getValue("mode"),
            callbackToken = push.getValue("callbackToken"),
        ))
    }

    private fun tap(id: Int) = compose.onNodeWithText(app.getString(id)).performClick()

    /**
     * isFinishing is read inside onActivity, which runs the block against the live activity.
     */
    private fun ActivityScenario<IncomingCallActivity>.closing(): Boolean {
        var finishing = false
        onActivity { finishing = it.isFinishing }
        return finishing
    }

    @Test
    fun customerAnswersAndJoinsTheTechnicianInTheCall() {
        // RECORD_AUDIO is granted to the application before the audio call is answered.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val technician = LiveKit.create(app)
        // The technician's side joins with the token string request-1|marco, and its event flow
        // keeps a replay cache that the wait below searches.
        runBlocking { technician.connect("", "request-1|marco") }
        ringingCall("audio").use {
            compose.onNodeWithText(app.getString(R.string.incoming_calling_you_fmt, "Marco Rossi")).assertExists()
            tap(R.string.incoming_answer)
            // Joining is asynchronous, so the test waits until the technician's events include a
            // ParticipantConnected event for the identity customer.
            compose.waitUntil(15_000) {
                technician.events.events.replayCache.any { it is RoomEvent.ParticipantConnected && it.participant.identity?.value == "customer" }
            }
            // Exactly one outcome is recorded: call 1, answered.
            assertEquals(listOf(CallResult(1, "answered")), standIn.server.callResults)
        }
    }

    @Test
    fun rejectedOrEndedCallClosesTheScreen() {
        ringingCall("video").use { call ->
            tap(R.string.incoming_reject)
            // Both the finishing activity and the recorded outcome arrive asynchronously, so the
            // test waits for both before asserting.
            compose.waitUntil(15_000) { call.closing() && standIn.server.callResults.isNotEmpty() }
            assertEquals(listOf(CallResult(1, "rejected")), standIn.server.callResults)
        }
        ringingCall("video").use { call ->
            runBlocking { SupportCallRepository(origin).endCall(staffToken, 1) }.getOrThrow()
            compose.waitUntil(20_000) { call.closing() }
        }
    }
}
