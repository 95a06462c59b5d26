package com.torronex.app

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.torronex.app.core.TokenStore
import com.torronex.app.data.HttpClient
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** GET [path] from the stand-in with the signed-in user's session, as the app would. */
fun MainRule.api(standIn: StandInRule, path: String): String = runBlocking {
    HttpClient.get(standIn.server.origin + path, mapOf("Authorization" to "Bearer ${TokenStore(activity).token()}")).body
}

/** The [index]-th node showing [text] (several cards repeat the same labels). */
fun MainRule.nth(text: String, index: Int = 0): SemanticsNodeInteraction =
    onAllNodesWithText(text)[index].performScrollTo()

/** Types [value] into the [index]-th text field of the open dialog. */
fun MainRule.typeInDialog(index: Int, value: String) =
    onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))[index].performTextInput(value)

/** The node showing [text] inside the open dialog. */
fun MainRule.inDialog(text: String): SemanticsNodeInteraction = onNode(hasText(text) and hasAnyAncestor(isDialog()))

/** The node showing [text] in the topmost dialog (a confirmation over another dialog repeats its label). */
fun MainRule.lastInDialog(text: String): SemanticsNodeInteraction =
    onAllNodes(hasText(text) and hasAnyAncestor(isDialog())).let { it[it.fetchSemanticsNodes().size - 1] }

/** Waits until the call screen (its hang-up control) shows. */
fun MainRule.waitForCallScreen() = waitUntil(15_000) {
    onAllNodesWithContentDescription(text(R.string.video_hangup)).fetchSemanticsNodes().isNotEmpty()
}

/** Signs in and opens the dashboard tab whose label starts with [tab]. */
fun MainRule.openTab(user: String, password: String, tab: String) {
    signIn(user, password)
    waitForText("TX-00001")
    onNodeWithText(tab, substring = true).performClick()
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w600dp-h2600dp")
class CwTicketsTest {
    private val standIn = StandInRule()
    private val compose = mainRule()

    @get:Rule
    val rules = mainChain(standIn, compose)

    private fun myTickets(part: String) = JSONObject(compose.api(standIn, "/api/connectwise/my-tickets"))
        .getJSONArray(part).let { a -> (0 until a.length()).map { a.getJSONObject(it).getInt("id") } }

    @Test
    fun technicianWorksTheConnectWiseBoard() {
        compose.openTab("marco", "marco123", "CW Tickets")
        compose.waitForText("#5002")
        compose.waitForText("#5001")

        // Take the first pool ticket: it moves to the technician's assigned tickets.
        compose.nth(compose.text(R.string.tech_cw_take)).performClick()
        compose.waitUntil(15_000) { myTickets("assigned") == listOf(5001, 5002) }

        // A note and a time entry on 5001; minutes that are not a number are refused.
        compose.nth(compose.text(R.string.tech_cw_add_note)).performClick()
        compose.typeInDialog(0, "Sostituita guarnizione")
        compose.inDialog(compose.text(R.string.common_save)).performClick()
        compose.waitUntil(15_000) { "Sostituita guarnizione" in compose.api(standIn, "/api/connectwise/tickets/5001/notes") }
        compose.nth(compose.text(R.string.tech_cw_add_time)).performClick()
        compose.typeInDialog(0, "abc")
        compose.inDialog(compose.text(R.string.common_save)).performClick()
        compose.waitForText("HTTP 400")
        compose.nth(compose.text(R.string.tech_cw_add_time)).performClick()
        compose.typeInDialog(0, "5")
        compose.typeInDialog(1, "Prova")
        compose.inDialog(compose.text(R.string.common_save)).performClick()
        compose.waitUntil(15_000) { JSONArray(compose.api(standIn, "/api/connectwise/tickets/5001/time-entries")).length() == 2 }

        // The machine history lists the ticket's activity.
        compose.nth(compose.text(R.string.tech_machine_history)).performClick()
        compose.waitForText("ticketId=5001")
        compose.inDialog(compose.text(R.string.close)).performClick()

        // Closing 5002 closes that ticket; the requests stay as they were.
        compose.nth(compose.text(R.string.tech_cw_close), 1).performClick()
        compose.waitUntil(15_000) { myTickets("assigned") == listOf(5001) }
        assertTrue(compose.api(standIn, "/api/requests/1").contains("\"status\":\"OPEN\""))

        // Contacting the customer by audio creates a request for the ticket and opens the call.
        compose.nth(compose.text(R.string.tech_cw_contact_audio)).performClick()
        compose.waitForCallScreen()
        val board = compose.api(standIn, "/api/requests/board")
        assertTrue(board, board.contains("\"cwTicketId\":5001"))
    }
}
