/*
 * Checks the supervisor panel of an admin session against the requests on the StandInRule server.
 * A technician sees no panel. Each filter narrows the list to the expected request ids. A priority
 * change needs a long enough reason. A request's work order opens without changing its status.
 * Every filter change is confirmed by refreshing and polling the visible "#id · " rows. The
 * summary counts follow the filters: the serial filter drops OPEN from 1 to 0.
 */
package com.torronex.app

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w600dp-h2600dp")
class SupervisorTest {
    private val standIn = StandInRule()
    private val compose = mainRule()

    @get:Rule
    val rules = mainChain(standIn, compose)

    private fun t(id: Int, vararg args: Any) = compose.text(id, *args)
    /**
     * True while any node contains the text as a substring. It is used both for waits and to
     * assert that something is absent.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /** Picks [choice] in the panel's dropdown titled [title], searches and waits until the list shows [expected] ids. */
    private fun filter(title: Int, current: String, choice: String, vararg expected: Int) {
        // The dropdown is found by its label, which shows the title and the current choice.
        // Callers must therefore pass the value it shows now.
        compose.tapInDialog("${t(title)}: $current")
        // hasClickAction selects the menu item rather than any other node showing the same words.
        compose.onNode(hasText(choice) and hasClickAction()).performClick()
        search(*expected)
    }

    private fun search(vararg expected: Int) {
        compose.tapInDialog(t(R.string.work_refresh))
        // Each of ids 1 to 3 must be shown exactly when listed. For example, search(1, 3) waits
        // until #1 and #3 are shown and #2 is not.
        compose.waitUntil(15_000) { (1..3).all { shown("#$it · ") == (it in expected) } }
    }

    @Test
    fun adminFiltersSetsPriorityAndOpensAWorkOrder() {
        // A technician has no supervisor panel.
        compose.signIn("marco", "marco123")
        compose.waitForText("TX-00001")
        assertTrue(!shown(t(R.string.ops_supervisor)))
        compose.onNodeWithText(t(R.string.logout)).performClick()

        compose.signIn("admin", "admin123")
        compose.waitForText("TX-00001")
        compose.onNodeWithText(t(R.string.ops_supervisor)).performClick()
        compose.waitForText("OPEN 1 · TAKEN 1 · VIDEO 0 · HOLD 1")
        // With the default Active status, requests 1 and 3 are listed. The Closed status below
        // lists 2 alone.
        search(1, 3)
        filter(R.string.ops_filter_priority, t(R.string.ops_all), t(R.string.ops_priority_high), 1)
        filter(R.string.ops_filter_priority, t(R.string.ops_priority_high), t(R.string.ops_all), 1, 3)
        filter(R.string.ops_filter_hold, t(R.string.ops_all), t(R.string.work_wait_parts), 3)
        filter(R.string.ops_filter_hold, t(R.string.work_wait_parts), t(R.string.ops_all), 1, 3)
        filter(R.string.ops_filter_technician, t(R.string.ops_all), "Giulia Bianchi (1)", 3)
        filter(R.string.ops_filter_technician, "Giulia Bianchi (1)", t(R.string.ops_all), 1, 3)
        filter(R.string.ops_filter_status, t(R.string.ops_active), t(R.string.ops_closed), 2)
        filter(R.string.ops_filter_status, t(R.string.ops_closed), t(R.string.ops_active), 1, 3)
        compose.inDialog(t(R.string.ops_filter_age)).performScrollTo().performTextInput("24")
        search(1)
        // The age field is cleared so that the serial filter alone decides the next search.
        compose.inDialog(t(R.string.ops_filter_age)).performTextReplacement("")
        compose.inDialog(t(R.string.ops_filter_serial)).performScrollTo().performTextInput("70277771")
        search(3)
        compose.waitForText("OPEN 0 · TAKEN 1 · VIDEO 0 · HOLD 1")

        // Priority with a reason: too short is refused.
        compose.tapInDialog(t(R.string.ops_manage))
        compose.tapInDialog("${t(R.string.ops_filter_priority)}: ${t(R.string.ops_priority_normal)}")
        compose.onNode(hasText(t(R.string.ops_priority_urgent)) and hasClickAction()).performClick()
        compose.inDialog(t(R.string.ops_priority_note)).performTextInput("no")
        compose.tapInDialog(t(R.string.button_submit))
        compose.waitForText(t(R.string.ops_reason_invalid))
        compose.inDialog(t(R.string.ops_priority_note)).performTextReplacement("Cliente in attesa da ieri")
        compose.tapInDialog(t(R.string.button_submit))
        // The change is checked at the server and polled until the submit has been applied.
        compose.waitUntil(15_000) { JSONObject(compose.api(standIn, "/api/requests/3")).getString("priority") == "urgent" }

        // The request's work order opens in manager mode.
        compose.tapInDialog("TX-00003")
        compose.waitForText("70277771 · Giulia Bianchi")
        compose.waitForText("${t(R.string.work_on_hold)}: ${t(R.string.work_wait_parts)}")
        // Opening the work order in manager mode leaves the request TAKEN.
        assertEquals("TAKEN", JSONObject(compose.api(standIn, "/api/requests/3")).getString("status"))
    }
}
