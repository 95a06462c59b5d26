/*
 * Checks two things without any UI. First, how workOrderError turns failures into messages: a
 * known server kind wins over the status, and any other kind falls back to a message chosen by
 * status, or to the network message for I/O errors. Second, the checks OperationsRepository makes
 * on attachment ids and sizes, where a failure with status 0 marks a request refused before
 * anything was sent.
 */
package com.torronex.app

import androidx.test.core.app.ApplicationProvider
import com.torronex.app.data.CwAttachment
import com.torronex.app.data.HttpClient
import com.torronex.app.data.OperationsRepository
import com.torronex.app.data.WorkOrderFailure
import com.torronex.app.ui.home.workOrderError
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class OperationsChecksTest {
    @get:Rule
    val standIn = StandInRule()

    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private fun message(failure: Throwable) = workOrderError(context, failure)
    private fun text(id: Int) = context.getString(id)

    @Test
    fun workOrderErrorsPreferTheServerKindOverTheStatus() {
        // Each known kind maps to its own message, whether it comes with a 400 or a 409.
        assertEquals(text(R.string.work_required), message(WorkOrderFailure(400, "cause_work_done_outcome_required")))
        assertEquals(text(R.string.work_resume_before_finish), message(WorkOrderFailure(409, "request_on_hold")))
        assertEquals(text(R.string.work_invalid_date), message(WorkOrderFailure(400, "resume_at_timezone_required")))
        assertEquals(text(R.string.work_review_note_required), message(WorkOrderFailure(400, "review_note_required")))
        assertEquals(text(R.string.work_comment_required), message(WorkOrderFailure(400, "feedback_comment_required")))
        assertEquals(text(R.string.work_end_call_hold), message(WorkOrderFailure(409, "end_call_first")))
        // With a kind that matches nothing, the message depends on the status alone; for example,
        // 404 gives the same access message as 403, and 0 gives the network message.
        val byStatus = mapOf(
            400 to R.string.work_validation_error, 422 to R.string.work_validation_error, 401 to R.string.work_session_error,
            403 to R.string.work_access_error, 404 to R.string.work_access_error, 409 to R.string.work_conflict_error,
            413 to R.string.ops_file_too_large, 415 to R.string.ops_file_type_error, 429 to R.string.work_rate_error,
            500 to R.string.work_network_error, 0 to R.string.work_network_error,
        )
        // The status is passed as the assertion message, so a failure names the status that mapped
        // wrongly.
        byStatus.forEach { (status, id) -> assertEquals("$status", text(id), message(WorkOrderFailure(status, "other_kind"))) }
        assertEquals(text(R.string.work_network_error), message(IOException("offline")))
    }

    @Test
    fun attachmentIdsAndSizesAreCheckedBeforeSending() = runBlocking {
        val origin = standIn.server.origin
        val login = HttpClient.postJson("$origin/api/auth/login", JSONObject().put("username", "marco").put("password", "marco123").toString())
        val token = JSONObject(login.body).getString("token")
        val repository = OperationsRepository(origin)
        // Gives the status of a WorkOrderFailure, or null for success or any other exception.
        fun status(result: Result<*>) = (result.exceptionOrNull() as? WorkOrderFailure)?.status

        val file = CwAttachment("att-1", "schema-caldaia.png", "image/png", 149, "internal", "synced")
        assertEquals(149, repository.downloadAttachment(token, 5001, file).getOrThrow().size)
        // An id that would change the request path is refused, though the server would answer it.
        assertEquals(0, status(repository.downloadAttachment(token, 5001, file.copy(id = "att-1/download#"))))

        // 5 * 1024 * 1024 is 5,242,880 bytes.
        val mib5 = 5 * 1024 * 1024
        // An empty file fails with status 0, refused without a request.
        assertEquals(0, status(repository.stageAttachment(token, 5001, "vuoto.bin", "application/octet-stream", ByteArray(0), "internal")))
        assertEquals(0, status(repository.stageAttachment(token, 5001, "grande.bin", "application/octet-stream", ByteArray(mib5 + 1), "internal")))
        // Exactly 5 MiB is still accepted, so the limit is inclusive.
        repository.stageAttachment(token, 5001, "limite.bin", "application/octet-stream", ByteArray(mib5), "internal").getOrThrow()
        // Two attachments are now listed: the ticket's existing one and limite.bin. The two
        // refused files were never stored.
        assertEquals(2, repository.attachments(token, 5001).getOrThrow().size)
    }
}
