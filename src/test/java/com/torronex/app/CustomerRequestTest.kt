/*
 * Runs the whole customer path: help for E21, all checklist boxes ticked, a photo picked through a
 * faked content picker, then a submit that first fails because availability is not confirmed.
 * After REQ-000004 appears, it checks the customer device recorded by the server. It then reads
 * the request back from the technician board over the API, comparing the fields and the uploaded
 * photo's bytes.
 */
package com.torronex.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.torronex.app.data.AuthRepository
import com.torronex.app.data.HttpClient
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CustomerRequestTest {
    /**
     * The device token expected in the customer device registration checked below.
     */
    private val standIn = StandInRule(fcmToken = "fcm-token-of-the-customer-device")
    private val compose = mainRule()

    @get:Rule
    val rules = mainChain(standIn, compose)

    @Test
    fun customerSendsARequestWithACleaningPhoto() {
        val origin = standIn.server.origin
        compose.openCustomerHome()
        compose.askHelp("E21")
        compose.waitForText("Svuota la tramoggia")
        val checks = compose.onAllNodes(isToggleable())
        // Each toggle is scrolled into view before it is clicked.
        checks.fetchSemanticsNodes().indices.forEach { checks[it].performScrollTo().performClick() }
        compose.tap(compose.text(R.string.no_request_help))
        compose.waitForText(compose.text(R.string.where_callback))

        // The picker answers with a photo of the user's; it is uploaded and shown with its Remove button.
        val photo = runBlocking { HttpClient.getBytes("$origin/media/E21-1.png", emptyMap(), 1 shl 20) }
        // Written to a temp file so the picker result can be a file Uri.
        val file = File.createTempFile("cleaning", ".png").apply { writeBytes(photo) }
        compose.tap(compose.text(R.string.add_photo))
        val activity = shadowOf(compose.activity)
        val pick = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // The result is delivered on the UI thread, with the same intent the activity started.
        compose.runOnUiThread { activity.receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
        compose.waitForText(compose.text(R.string.remove))

        compose.onNodeWithText(compose.text(R.string.describe_problem)).performScrollTo().performTextInput("Il macinino resta bloccato")
        compose.onNodeWithText(compose.text(R.string.email_label)).performScrollTo().performTextInput("bar@centrale.example")
        compose.tap(compose.text(R.string.submit_request))
        // The first submit is refused until availability is confirmed, and the first toggleable
        // node on this screen is that confirmation.
        compose.waitForText(compose.text(R.string.error_confirm_availability))
        compose.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        compose.tap(compose.text(R.string.submit_request))
        compose.waitForText("REQ-000004")

        // The device is registered for calls to this machine.
        compose.waitUntil(15_000) { standIn.server.customerDevices.isNotEmpty() }
        assertEquals(listOf("70277770" to "fcm-token-of-the-customer-device"), standIn.server.customerDevices.map { it.serial to it.fcmToken })
        // A technician's board lists the request with what the customer sent.
        val staff = runBlocking { AuthRepository(origin).login("marco", "marco123") }.getOrThrow()
        val board = runBlocking { HttpClient.get("$origin/api/requests/board", mapOf("Authorization" to "Bearer ${staff.token}")) }
        val sent = JSONArray(board.body).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.single { it.getInt("id") == 4 }
        assertEquals(listOf("E21", "Il macinino resta bloccato", "bar@centrale.example", true),
            listOf(sent.getString("errorCode"), sent.getString("description"), sent.getString("email"), sent.getBoolean("available")))
        val uploaded = sent.getJSONArray("cleaningPhotos").getString(0)
        // The uploaded URL must serve the same bytes that were picked.
        assertArrayEquals(photo, runBlocking { HttpClient.getBytes(uploaded, emptyMap(), 1 shl 20) })
    }
}
