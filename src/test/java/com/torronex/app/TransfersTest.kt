package com.torronex.app

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import com.torronex.app.data.HttpClient
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Waits until the node showing exactly [text] in an open dialog is enabled, then taps it. */
fun MainRule.clickInDialog(text: String) {
    waitUntil(15_000) { onAllNodes(hasText(text) and hasAnyAncestor(isDialog()) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    inDialog(text).performClick()
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w600dp-h2600dp")
class TransfersTest {
    private val standIn = StandInRule()
    private val compose = mainRule()

    @get:Rule
    val rules = mainChain(standIn, compose)

    /** The newest transfer of request [id] as [token] (Giulia's session) sees it. */
    private fun transfer(token: String, id: Int): JSONObject = runBlocking {
        val list = JSONArray(HttpClient.get("${standIn.server.origin}/api/request-transfers", mapOf("Authorization" to "Bearer $token")).body)
        (0 until list.length()).map { list.getJSONObject(it) }.first { it.getInt("requestId") == id }
    }

    private fun technicianOf(id: Int) = JSONObject(compose.api(standIn, "/api/requests/$id")).getInt("technicianId")

    @Test
    fun techniciansProposeAnswerAndWithdrawTransfers() {
        val giulia = standIn.login("giulia", "giulia123")
        compose.signIn("marco", "marco123")
        compose.waitForText("TX-00001")
        compose.nth(compose.text(R.string.tech_take)).performClick()
        compose.waitForCount(compose.text(R.string.tech_status_fmt, "TAKEN"), 2)

        // The dashboard's transfer: Giulia accepts it and the request is hers.
        compose.nth(compose.text(R.string.tech_transfer)).performClick()
        compose.clickInDialog("Giulia Bianchi")
        compose.waitUntil(15_000) { runCatching { transfer(giulia, 1).getString("status") == "pending" }.getOrDefault(false) }
        standIn.post(giulia, "/api/requests/1/transfer-accept", JSONObject().put("transferId", transfer(giulia, 1).getInt("id")))
        compose.waitUntil(15_000) { technicianOf(1) == 2 }

        // Giulia proposes her request to Marco: he declines, she proposes again, he accepts.
        standIn.post(giulia, "/api/requests/3/transfer", JSONObject().put("toTechId", 1))
        compose.onNodeWithText(compose.text(R.string.transfer_inbox), substring = true).performClick()
        compose.clickInDialog(compose.text(R.string.transfer_decline))
        compose.waitForText(compose.text(R.string.transfer_declined))
        compose.waitForText(compose.text(R.string.transfer_accepted))
        standIn.post(giulia, "/api/requests/3/transfer", JSONObject().put("toTechId", 1))
        compose.clickInDialog("Cerrar")
        compose.onNodeWithText(compose.text(R.string.transfer_inbox), substring = true).performClick()
        compose.clickInDialog(compose.text(R.string.transfer_accept))
        compose.waitUntil(15_000) { technicianOf(3) == 1 }

        // Marco proposes it back from the panel; Giulia sees it pending; Marco withdraws it.
        compose.clickInDialog(compose.text(R.string.transfer_define))
        compose.clickInDialog("TX-00003 · 70277771")
        compose.clickInDialog("Giulia Bianchi")
        compose.clickInDialog("Proponer")
        compose.waitForText(compose.text(R.string.transfer_sent))
        compose.waitUntil(15_000) { transfer(giulia, 3).getString("status") == "pending" }
        // The list keeps its place, so the new transfer sits above it: scroll up to it.
        compose.onNode(hasScrollToIndexAction() and hasAnyAncestor(isDialog())).performScrollToIndex(0)
        compose.clickInDialog(compose.text(R.string.transfer_cancel))
        compose.waitForText(compose.text(R.string.transfer_cancelled))
        compose.waitUntil(15_000) { transfer(giulia, 3).getString("status") == "cancelled" }
    }
}
