/*
 * Walks a technician through the colleagues tab and the own profile. It covers presence and
 * active-request counts, a colleague's call started at the server, the own availability switch,
 * and a profile photo that is uploaded and then removed. Server effects are read back through the
 * technician list, where marco() picks the entry with id 1. The photo pick goes through an
 * activity result recorded by Robolectric.
 */
package com.torronex.app

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import com.torronex.app.data.HttpClient
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w600dp-h2600dp")
class TechniciansTest {
    private val standIn = StandInRule()
    private val compose = mainRule()

    @get:Rule
    val rules = mainChain(standIn, compose)

    /** Marco as the stand-in's technician list shows him. */
    private fun marco(): JSONObject = JSONArray(compose.api(standIn, "/api/technicians")).let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.single { it.getInt("id") == 1 }
    }

    @Test
    fun technicianSeesColleaguesSetsAvailabilityAndProfilePhoto() {
        compose.openTab("marco", "marco123", "Available")
        compose.waitForText("Marco Rossi · ${compose.text(R.string.tech_active_count, 0)}")
        compose.waitForText("Giulia Bianchi · ${compose.text(R.string.tech_active_count, 1)}")
        compose.waitForText(compose.text(R.string.tech_offline))
        compose.waitForText(compose.text(R.string.tech_online_available))

        // Giulia signs in elsewhere and starts a call on the open request: online, in a call, two active.
        val giulia = standIn.login("giulia", "giulia123")
        // A second session started outside the UI begins the call. The screen must then show the
        // new count and the in-call state without any tap.
        assertEquals(200, standIn.post(giulia, "/api/requests/1/video"))
        compose.waitForText("Giulia Bianchi · ${compose.text(R.string.tech_active_count, 2)}")
        compose.waitForText(compose.text(R.string.tech_in_call))

        // The own switch sets the presence at the server.
        compose.onNode(isToggleable()).performClick()
        compose.waitForText(compose.text(R.string.tech_online_busy))
        assertEquals(false, marco().getBoolean("availableManual"))

        // A photo picked by the user is uploaded as a 256 px square and set; then removed.
        val photo = runBlocking { HttpClient.getBytes("${standIn.server.origin}/media/E05-1.png", emptyMap(), 1 shl 20) }
        val file = File.createTempFile("avatar", ".png").apply { writeBytes(photo) }
        compose.tap(compose.text(R.string.profile_photo_choose))
        val activity = shadowOf(compose.activity)
        // Robolectric records the pick started for a result instead of showing a chooser.
        val pick = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // The file's Uri is delivered as the pick's result on the main thread.
        compose.runOnUiThread { activity.receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
        compose.waitForText(compose.text(R.string.profile_photo_remove))
        val avatar = runBlocking { HttpClient.getBytes(marco().getString("avatarUrl"), emptyMap(), 1 shl 20) }
        // inJustDecodeBounds fills only the width and height into the options, without decoding
        // pixels.
        val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            .also { BitmapFactory.decodeByteArray(avatar, 0, avatar.size, it) }
        // 0xFF 0xD8 starts every JPEG file, so the picked PNG is stored re-encoded as JPEG, with
        // the 256 by 256 size the bounds decode reports.
        assertEquals(listOf(0xFF, 0xD8, 256, 256), listOf(avatar[0].toInt() and 0xFF, avatar[1].toInt() and 0xFF, size.outWidth, size.outHeight))

        compose.tap(compose.text(R.string.profile_photo_remove))
        // The step is done once the remove button is gone. The server must then hold an empty
        // avatar URL.
        compose.waitUntil(15_000) {
            compose.onAllNodesWithText(compose.text(R.string.profile_photo_remove)).fetchSemanticsNodes().isEmpty()
        }
        assertEquals("", marco().getString("avatarUrl"))
    }
}
