package com.torronex.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w600dp-h2600dp")
class WorkOrderToolsTest {
    private val standIn = StandInRule()
    private val compose = mainRule()

    @get:Rule
    val rules = mainChain(standIn, compose)

    /**
     * Looks up a string resource in the app under test, filling in any format arguments.
     */
    private fun t(id: Int, vararg args: Any) = compose.text(id, *args)

    @Test
    fun technicianOpensWorkOrdersAndCreatesAManualRequest() {
        compose.signIn("marco", "marco123")
        compose.waitForText("TX-00001")

        // The list holds open and closed requests; a closed one opens on its report.
        compose.onNodeWithText(t(R.string.work_nav)).performClick()
        // The row label is number, serial and status.
        compose.waitForText("TX-00002 · 70277770 · CLOSED")
        compose.tapInDialog("TX-00002 · 70277770 · CLOSED")
        // Waiting for text from the request's report shows that the closed request opened on its
        // report.
        compose.waitForText("Filtro del gruppo ostruito")
        compose.tapInDialog(t(R.string.close))

        // A manual request: the missing fields are refused, then it is created for the chosen machine.
        compose.onNodeWithText(t(R.string.work_nav)).performClick()
        compose.tapInDialog(t(R.string.work_manual_request))
        compose.waitForText("70277771 · Caffè Roma")
        // Creating with nothing chosen or typed must give the required-fields message.
        compose.tapInDialog(t(R.string.work_create))
        compose.waitForText(t(R.string.work_manual_required))
        compose.tapInDialog("70277771 · Caffè Roma · TX-300")
        // Issue details and Email are matched as literal labels, not through string resources.
        compose.inDialog("Issue details").performScrollTo().performTextInput("Perdita d'acqua dal gruppo")
        compose.inDialog("Email").performScrollTo().performTextInput("info@cafferoma.example")
        compose.tapInDialog(t(R.string.work_create))
        // The confirmation names id 4, the same id looked up on the board below.
        compose.waitForText(t(R.string.work_created, 4))
        val board = JSONArray(compose.api(standIn, "/api/requests/board"))
        // The board lists only requests that are not closed, and single() fails unless exactly one
        // entry has id 4.
        val created = (0 until board.length()).map { board.getJSONObject(it) }.single { it.getInt("id") == 4 }
        assertEquals(listOf("70277771", "Perdita d'acqua dal gruppo"), listOf(created.getString("serial"), created.getString("description")))
    }
}
