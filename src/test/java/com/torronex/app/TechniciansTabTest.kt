package com.torronex.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w600dp-h2600dp")
class TechniciansTabTest {
    private val standIn = StandInRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules = mainChain(standIn, compose)

    private fun marco(): JSONObject = JSONArray(compose.api(standIn, "/api/technicians")).let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.first { it.getInt("id") == 1 }
    }

    @Test
    fun technicianSeesColleaguesSetsAvailabilityAndPhoto() {
        // Giulia takes a new request and calls its customer.
        val giulia = standIn.login("giulia", "giulia123")
        standIn.post(standIn.login("admin", "admin123"), "/api/staff/requests", JSONObject().put("serial", "70277772").put("errorCode", "E21"))
        standIn.post(giulia, "/api/requests/4/take")
        standIn.post(giulia, "/api/requests/4/video")

        compose.signIn("marco", "marco123")
        compose.waitForText("TX-00001")
        compose.onNodeWithText("Available").performClick()
        compose.waitForText("Giulia Bianchi · ${compose.text(R.string.tech_active_count, 2)}")
        compose.waitForText(compose.text(R.string.tech_in_call))
        compose.waitForText("Marco Rossi · ${compose.text(R.string.tech_active_count, 0)}")
        compose.waitForText(compose.text(R.string.tech_online_available))

        // The own availability switch: Marco is busy for the stand-in and on the list.
        compose.onNode(isToggleable()).performClick()
        compose.waitUntil(15_000) { !marco().getBoolean("availableManual") }
        compose.waitForText(compose.text(R.string.tech_online_busy))

        // A photo the user picks is uploaded and becomes the avatar; removing it clears it.
        val photo = File(compose.activity.cacheDir, "me.png")
        photo.outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        compose.onNodeWithText(compose.text(R.string.profile_photo_choose)).performClick()
        val pick = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        compose.waitUntil(15_000) { "/uploads/" in marco().getString("avatarUrl") }
        compose.waitForText(compose.text(R.string.profile_photo_remove))
        compose.onNodeWithText(compose.text(R.string.profile_photo_remove)).performClick()
        compose.waitUntil(15_000) { marco().getString("avatarUrl").isEmpty() }
        compose.waitUntil(15_000) { compose.onAllNodesWithText(compose.text(R.string.profile_photo_remove)).fetchSemanticsNodes().isEmpty() }
    }
}
