package com.torronex.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Taps [text] inside the open dialog, scrolling to it first when it sits in a scrolling column (a list
 * nested in the dialog's column may still be out of view, so the tap is the node's click action).
 */
fun MainRule.tapInDialog(text: String) {
    // A button stays disabled while the dialog's previous action and reload are running.
    waitUntil(15_000) { onAllNodes(hasText(text) and hasAnyAncestor(isDialog()) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    val scrolls = onAllNodes(hasText(text) and hasAnyAncestor(isDialog()) and hasAnyAncestor(hasScrollAction()))
    (if (scrolls.fetchSemanticsNodes().isEmpty()) inDialog(text) else scrolls[0].performScrollTo())
        .performSemanticsAction(SemanticsActions.OnClick)
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w600dp-h2600dp")
class WorkOrderTest {
    private val standIn = StandInRule()
    private val compose = mainRule()

    @get:Rule
    val rules = mainChain(standIn, compose)

    private fun t(id: Int, vararg args: Any) = compose.text(id, *args)
    private fun work() = JSONObject(compose.api(standIn, "/api/requests/1/work"))
    private fun field(label: Int): androidx.compose.ui.test.SemanticsNodeInteraction {
        // Fields stay disabled while the previous action and its reload run.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(t(label)) and hasAnyAncestor(isDialog()) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        return compose.inDialog(t(label)).performScrollTo()
    }

    @Test
    fun adminWritesHoldsFinalizesReviewsAndReopensAWorkOrder() {
        // The admin takes TX-00001 and opens its work order from the board.
        compose.signIn("admin", "admin123")
        compose.waitForText("TX-00001")
        compose.nth(t(R.string.tech_take)).performClick()
        compose.waitForText(t(R.string.tech_status_fmt, "TAKEN"))
        compose.nth(t(R.string.work_mode_log)).performClick()
        compose.waitForText(t(R.string.work_save_draft))

        field(R.string.work_cause).performTextInput("Guarnizione usurata")
        compose.tapInDialog(t(R.string.work_save_draft))
        compose.waitUntil(15_000) { work().optJSONObject("report")?.optString("cause") == "Guarnizione usurata" }
        // Without the work done the report cannot be finalized.
        compose.tapInDialog(t(R.string.work_finalize))
        compose.waitForText(t(R.string.work_required))

        // Hold: a resume time without zone is refused, one with zone holds; then resume.
        field(R.string.work_hold_date).performTextInput("2030-01-10T09:00")
        compose.tapInDialog(t(R.string.work_hold))
        compose.waitForText(t(R.string.work_invalid_date))
        field(R.string.work_hold_date).performTextReplacement("2030-01-10T09:00:00+01:00")
        compose.tapInDialog(t(R.string.work_hold))
        compose.waitUntil(15_000) { work().optJSONObject("hold")?.optBoolean("active") == true }
        compose.tapInDialog(t(R.string.work_resume))
        compose.waitUntil(15_000) { work().optJSONObject("hold")?.optBoolean("active") == false }

        // A guest link is created, shown and revoked.
        compose.tapInDialog(t(R.string.ops_guest_generate))
        compose.lastInDialog(t(R.string.ops_guest_generate)).performClick()
        compose.waitForText(t(R.string.ops_guest_active, "").trim())
        compose.tapInDialog(t(R.string.ops_guest_revoke))
        compose.waitUntil(15_000) { !JSONObject(compose.api(standIn, "/api/requests/1/guest-link")).optBoolean("active") }

        // With the work done it finalizes.
        field(R.string.work_done).performTextInput("Sostituita la guarnizione")
        compose.tapInDialog(t(R.string.work_finalize))
        compose.tapInDialog(t(R.string.work_finalize_confirm_action))
        compose.waitUntil(15_000) { work().getJSONObject("report").optString("finalizedAt").isNotEmpty() }

        // Review: a revision needs a note; the report is approved, then sent back with a note.
        compose.tapInDialog(t(R.string.work_request_change))
        compose.waitForText(t(R.string.work_review_note_required))
        compose.tapInDialog(t(R.string.work_close_request))
        compose.waitUntil(15_000) { work().getJSONObject("report").optJSONObject("review")?.optBoolean("approved") == true }
        field(R.string.work_review_note).performTextInput("Manca la foto del gruppo")
        compose.tapInDialog(t(R.string.work_request_change))
        compose.waitUntil(15_000) { work().getJSONObject("report").getJSONObject("review").optString("note") == "Manca la foto del gruppo" }

        // Reopen the closed request: a reason under 3 characters is refused.
        field(R.string.ops_reopen_reason).performTextInput("ok")
        compose.tapInDialog(t(R.string.ops_reopen))
        compose.waitForText(t(R.string.ops_reason_invalid))
        field(R.string.ops_reopen_reason).performTextReplacement("Il cliente richiama")
        compose.tapInDialog(t(R.string.ops_reopen))
        compose.lastInDialog(t(R.string.ops_reopen)).performClick()
        compose.waitForText(t(R.string.ops_reopened, "TX-"))
        assertEquals("CLOSED", JSONObject(compose.api(standIn, "/api/requests/1")).getString("status"))
    }
}
