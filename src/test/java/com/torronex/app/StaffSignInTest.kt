/*
 * Follows a technician's session from a refused password to sign-in, restore and sign-out. After
 * each step it polls the StandInRule server. It checks that the device is registered with the
 * saved push token, is removed on sign-out, and that the old bearer token is then answered with
 * 401.
 */
package com.torronex.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import com.torronex.app.core.FcmStore
import com.torronex.app.core.TokenStore
import com.torronex.app.data.HttpClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StaffSignInTest {
    private val standIn = StandInRule()
    private val compose = mainRule()

    @get:Rule
    val rules = mainChain(standIn, compose)

    @Test
    fun technicianSignsInIsRestoredAndSignsOut() {
        compose.signIn("marco", "wrong")
        compose.waitForText("Credenziali non valide")
        // Only the password field is cleared. The next sign-in types an empty username, which
        // leaves the earlier one in its field.
        compose.onNodeWithText(compose.text(R.string.login_password)).performTextClearance()

        // Saved before signing in, so the sign-in can send this token to the server. The wait
        // below expects it under user id 1.
        FcmStore.save(compose.activity, "fcm-marco")
        compose.signIn("", "marco123")
        compose.waitForText("TX-00001")
        compose.waitUntil(15_000) { standIn.server.staffDevices.any { it.userId == 1 && it.fcmToken == "fcm-marco" } }

        // The app starts again: the stored session opens the board.
        compose.activityRule.scenario.recreate()
        compose.waitForText("TX-00001")

        // Read before logout, so the request after it can show that the server no longer accepts
        // it.
        val token = TokenStore(compose.activity).token()
        compose.onNodeWithText(compose.text(R.string.logout)).performClick()
        compose.waitForText(compose.text(R.string.landing_tech_access))
        compose.waitUntil(15_000) { standIn.server.staffDevices.isEmpty() }
        val after = runBlocking { HttpClient.get("${standIn.server.origin}/api/technicians", mapOf("Authorization" to "Bearer $token")) }
        assertEquals(401, after.code)
    }
}
