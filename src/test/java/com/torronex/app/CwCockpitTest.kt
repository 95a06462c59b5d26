package com.torronex.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * The 600dp by 2600dp qualifiers give a wide, very tall screen, so the cockpit dialog has room for
 * its sections.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w600dp-h2600dp")
class CwCockpitTest {
    private val standIn = StandInRule()
    private val compose = mainRule()

    @get:Rule
    val rules = mainChain(standIn, compose)

    private fun t(id: Int, vararg args: Any) = compose.text(id, *args)
    private fun attachments() = JSONObject(compose.api(standIn, "/api/connectwise/tickets/5001/attachments")).getJSONArray("items")

    /**
     * Opens the selector labelled with the current section, then picks the next one;
     * hasClickAction narrows the match to the selectable entry, since onNode fails when several
     * nodes show that label.
     */
    private fun section(current: Int, next: Int) {
        compose.tapInDialog("${t(R.string.ops_cockpit_section)}: ${t(current)}")
        compose.onNode(hasText(t(next)) and hasClickAction()).performClick()
    }

    /** Taps "Upload file" and answers the file picker with [file]. */
    private fun pick(file: File) {
        compose.tapInDialog(t(R.string.ops_stage_file))
        val activity = shadowOf(compose.activity)
        // The next activity started for a result is taken as the picker, and the assertion fails
        // if the tap launched something else.
        val request = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun technicianReadsTicketDetailsStagesAndOpensFiles() {
        compose.openTab("marco", "marco123", "CW Tickets")
        compose.waitForText("#5001")
        compose.nth(t(R.string.ops_cockpit)).performClick()

        // Notes, time entries and the contract of ticket 5001.
        compose.waitForText("Cliente segnala spia lampeggiante")
        section(R.string.ops_notes, R.string.ops_times)
        compose.waitForText("0.5 h · Diagnosi remota")
        section(R.string.ops_times, R.string.ops_company)
        compose.waitForText("Bar Centrale Srl · BARCENTRALE")
        section(R.string.ops_company, R.string.ops_attachments)
        compose.waitForText("schema-caldaia.png · ")

        // A file over 5 MiB is refused before it is sent; a small one is staged.
        val dir = compose.activity.cacheDir
        // 5 * 1024 * 1024 + 1 is 5,242,881 bytes, one byte over 5 MiB.
        pick(File(dir, "grande.bin").apply { writeBytes(ByteArray(5 * 1024 * 1024 + 1)) })
        compose.waitForText(t(R.string.work_network_error))
        // The count stays at 1, the attachment the ticket already had, so the oversized file never
        // reached the server.
        assertEquals(1, attachments().length())
        pick(File(dir, "verbale.txt").apply { writeText("Prova") })
        // The text "Prova" is 5 bytes, which is why the row reads 5 B.
        compose.waitForText("verbale.txt · 5 B · internal · staged")
        // The staged file is appended after the existing attachment, at index 1.
        assertEquals("verbale.txt", attachments().getJSONObject(1).getString("filename"))

        // An attachment is downloaded into the cache and opened through the FileProvider.
        val app = shadowOf(compose.activity.application)
        // Earlier started activities are cleared, so the next one polled below is the one this tap
        // starts.
        app.clearNextStartedActivities()
        compose.tapInDialog(t(R.string.ops_open_attachment))
        var chooser: Intent? = null
        // The download is asynchronous, so the test polls for up to 15 s until an activity is
        // started.
        compose.waitUntil(15_000) { chooser = app.nextStartedActivity; chooser != null }
        assertEquals(149, File(dir, "staff-attachments/schema-caldaia.png").length())
        @Suppress("DEPRECATION")
        val view = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The content URI uses the app's fileprovider authority and the staff_attachments path
        // name in place of a file path.
        assertEquals("content://com.torronex.app.fileprovider/staff_attachments/schema-caldaia.png", view.dataString)
        assertEquals("image/png", view.type)
        // The read-grant flag must be set, or the app that opens the content URI could not read
        // it.
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
