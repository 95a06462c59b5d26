package com.torronex.app

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.torronex.app.data.HttpClient
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Signs [user] in at the stand-in directly, as another device would, and returns the session token. */
fun StandInRule.login(user: String, password: String): String = runBlocking {
    JSONObject(HttpClient.postJson("${server.origin}/api/auth/login", JSONObject().put("username", user).put("password", password).toString()).body)
        .getString("token")
}

/** POSTs [body] to the stand-in with [token], as another device would; returns the status code. */
fun StandInRule.post(token: String, path: String, body: JSONObject = JSONObject()): Int = runBlocking {
    HttpClient.postJson(server.origin + path, body.toString(), mapOf("Authorization" to "Bearer $token")).code
}

/** Waits until [count] nodes show exactly [text]. */
fun MainRule.waitForCount(text: String, count: Int) = waitUntil(15_000) { onAllNodesWithText(text).fetchSemanticsNodes().size == count }

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w600dp-h2600dp")
class DashboardRequestsTest {
    private val standIn = StandInRule()
    private val compose = mainRule()

    @get:Rule
    val rules = mainChain(standIn, compose)

    private fun status(id: Int) = JSONObject(compose.api(standIn, "/api/requests/$id")).getString("status")

    @Test
    fun technicianTakesClosesAndFiltersRequests() {
        compose.signIn("marco", "marco123")
        compose.waitForText("Requests (2)")
        compose.waitForText("Closed (1)")

        // Take the open request: it becomes the technician's.
        compose.nth(compose.text(R.string.tech_take)).performClick()
        compose.waitForCount(compose.text(R.string.tech_status_fmt, "TAKEN"), 2)
        assertEquals("TAKEN", status(1))

        // A request created meanwhile shows up with the next refresh.
        val admin = standIn.login("admin", "admin123")
        standIn.post(admin, "/api/staff/requests", JSONObject().put("serial", "70277772").put("errorCode", "E21").put("description", "Nuova"))
        compose.waitForText("TX-00004", 20_000)
        compose.waitForText("Requests (3)")

        // The work order's finalize closes the request.
        compose.nth(compose.text(R.string.work_mode_log)).performClick()
        compose.waitForText(compose.text(R.string.work_cause))
        compose.typeInDialog(0, "Guarnizione usurata")
        compose.typeInDialog(1, "Sostituita la guarnizione")
        compose.onNode(hasText(compose.text(R.string.work_resolved), substring = true) and hasAnyAncestor(isDialog())).performScrollTo().performClick()
        compose.inDialog(compose.text(R.string.work_finalize)).performScrollTo().performClick()
        compose.onNodeWithText(compose.text(R.string.work_finalize_confirm_action)).performClick()
        compose.waitUntil(15_000) { status(1) == "CLOSED" }
        compose.waitForText("Closed (2)", 20_000)
        compose.inDialog(compose.text(R.string.close)).performClick()

        // From today on, only the request closed today is left; clearing the dates shows both.
        // West of UTC too, the day picked is the day typed (the picker gives it as UTC midnight).
        compose.onNodeWithText("Closed (2)").performClick()
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        try {
            compose.onNodeWithText("📅 ${compose.text(R.string.tech_closed_from)}").performClick()
            compose.onNode(hasContentDescription("text input", substring = true, ignoreCase = true)).performClick()
            compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput(LocalDate.now().format(DateTimeFormatter.ofPattern("MMddyyyy")))
            compose.onNodeWithText(compose.text(R.string.tech_cw_save)).performClick()
            compose.waitForText("📅 ${LocalDate.now()}")
        } finally {
            TimeZone.setDefault(zone)
        }
        compose.waitForText("Closed (1)")
        compose.waitForText("TX-00001")
        compose.onNodeWithText(compose.text(R.string.tech_closed_clear_dates)).performClick()
        compose.waitForText("Closed (2)")
        compose.waitForText("TX-00002")
    }
}
