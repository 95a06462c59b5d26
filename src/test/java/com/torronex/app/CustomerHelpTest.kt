package com.torronex.app

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Landing → "Need help with a machine?" → the QR text typed → the customer home of that machine. */
fun MainRule.openCustomerHome() {
    onNodeWithText(text(R.string.landing_need_help)).performScrollTo().performClick()
    onNode(hasSetTextAction()).performTextReplacement("{\"shopId\":\"SHOP-01\",\"machineId\":\"70277770\"}")
    onNodeWithText(text(R.string.client_start_use_payload)).performClick()
    waitForText(text(R.string.machine_label_fmt, "70277770"))
}

fun MainRule.tap(text: String) = onNodeWithText(text).performScrollTo().performClick()

/** Types [code] as the error code and asks for its help. */
fun MainRule.askHelp(code: String) {
    onNodeWithText(text(R.string.error_code_label)).performScrollTo().performTextInput(code)
    tap(text(R.string.get_help_link))
}

@RunWith(RobolectricTestRunner::class)
class CustomerHelpTest {
    private val standIn = StandInRule()
    private val compose = mainRule()

    @get:Rule
    val rules = mainChain(standIn, compose)

    /** Vertical room between two texts, in dp: 20 dp between two step texts, some 90 with
     * the 64 px image of the first loaded between them. */
    private fun gap(above: String, below: String): Float {
        val a = compose.onNodeWithText(above, substring = true, useUnmergedTree = true).fetchSemanticsNode()
        val b = compose.onNodeWithText(below, substring = true, useUnmergedTree = true).fetchSemanticsNode()
        return (b.positionInRoot.y - a.positionInRoot.y - a.size.height) / compose.density.density
    }

    @Test
    fun customerGetsHelpForAnErrorCodeAndReports() {
        compose.openCustomerHome()
        // The machine's registration at the company, from the stand-in's ConnectWise data.
        compose.waitForText("Bar Centrale Srl")

        compose.tap(compose.text(R.string.get_help_link))
        compose.waitForText(compose.text(R.string.error_enter_error_code))

        compose.askHelp("E05")
        compose.waitForText("Spegni la macchina")
        // The step's image (/media/E05-1.png) is loaded from the stand-in and shown under its text.
        compose.waitUntil(15_000) { gap("Controlla il livello", "Riaccendi") > 60f }

        val app = shadowOf(compose.activity.application)
        app.clearNextStartedActivities()
        compose.tap(compose.text(R.string.watch_step_video))
        val video = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, video.action)
        assertEquals("${standIn.server.origin}/media/E05.mp4", video.dataString)

        compose.tap(compose.text(R.string.mismatch_report))
        compose.waitForText(compose.text(R.string.mismatch_sent))
        assertEquals("70277770", standIn.server.mismatchReports.single().serial)

        compose.tap(compose.text(R.string.yes_resolved))
        compose.waitForText(compose.text(R.string.resolved_title))
        compose.waitUntil(15_000) { standIn.server.checklistReports.isNotEmpty() }
        val report = standIn.server.checklistReports.single()
        assertEquals(listOf("70277770", "E05", true), listOf(report.serial, report.errorCode, report.resolved))

        // Another machine in the same session: its registration and its help content.
        compose.tap(compose.text(R.string.back_to_start))
        compose.onNodeWithText(compose.text(R.string.client_device_id_label)).performTextReplacement("{\"shopId\":\"SHOP-02\",\"machineId\":\"70277771\"}")
        compose.tap(compose.text(R.string.use_this_machine))
        compose.waitForText("Caffè Roma Snc")
        compose.askHelp("E12")
        compose.waitForText("Pulisci il filtro")
    }
}
