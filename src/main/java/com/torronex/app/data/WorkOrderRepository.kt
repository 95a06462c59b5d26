/*
 * Wraps the server's work-order endpoints for a single request, plus the staff machine list, staff
 * request creation and the customer's request history. Each public call builds a URL from baseUrl,
 * sends it through HttpClient with a bearer header, checks the HttpResult with requireSuccess and
 * parses the body with org.json inside attempt. As a result, callers receive a Result whose
 * failures are always WorkOrderFailure. The only state shared between calls is the immutable
 * baseUrl.
 */
package com.torronex.app.data

import com.torronex.app.core.Config
import com.torronex.app.data.model.RequestStatus
import com.torronex.app.data.model.StaffMachine
import com.torronex.app.data.model.WorkFeedback
import com.torronex.app.data.model.WorkHold
import com.torronex.app.data.model.WorkOrder
import com.torronex.app.data.model.WorkReport
import com.torronex.app.data.model.WorkReview
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/** Einsatzbericht und Zurückstellung einer Anfrage
 *  (GET/PUT/POST /api/requests/:id/work…) sowie Maschinenliste,
 *  Meldungserfassung und Kundenhistorie. */
class WorkOrderRepository(private val baseUrl: String = Config.baseUrl) {

    /**
     * Each request passes the token as a bearer credential; the token is not checked or trimmed
     * here.
     */
    private fun headers(token: String) = mapOf("Authorization" to "Bearer $token")

    /** Liefert den Rumpf bei 2xx, sonst eine [WorkOrderFailure] mit dem
     *  Serverfehlertext (`{"error":"…"}`). */
    private fun requireSuccess(result: HttpResult): String {
        // For example, a 404 with body {"error":"not found"} becomes WorkOrderFailure(404, "not
        // found"), while a non-JSON error body yields an empty message because the parse failure
        // is caught.
        if (result.code !in 200..299) {
            val message = runCatching { JSONObject(result.body).optString("error") }.getOrDefault("")
            throw WorkOrderFailure(result.code, message)
        }
        return result.body
    }

    /** Führt [block] aus: Abbrüche werden weitergereicht, [WorkOrderFailure]
     *  bleibt erhalten, jeder andere Fehler wird zu `WorkOrderFailure(0)`. */
    private suspend fun <T> attempt(block: suspend () -> T): Result<T> =
        try {
            Result.success(block())
        } catch (e: CancellationException) {
            // Cancellation is rethrown so coroutine cancellation propagates instead of being
            // turned into a failed Result.
            throw e
        } catch (e: WorkOrderFailure) {
            Result.failure(e)
        } catch (e: Exception) {
            // Network errors and JSON parse errors both end up here with code 0, and their
            // original message is dropped.
            Result.failure(WorkOrderFailure(0))
        }

    suspend fun load(token: String, id: Int): Result<WorkOrder> = attempt {
        // A 2xx body that is not a JSON object throws inside attempt and is reported as
        // WorkOrderFailure(0).
        parse(JSONObject(requireSuccess(HttpClient.get("$baseUrl/api/requests/$id/work", headers(token)))))
    }

    /** Speichert den Bericht (PUT …/work); abgeschlossen wird er über [complete]. */
    suspend fun save(token: String, id: Int, report: WorkReport): Result<Unit> = attempt {
        // The response body is ignored; only the status code decides success.
        requireSuccess(HttpClient.putJson("$baseUrl/api/requests/$id/work", reportJson(report).toString(), headers(token)))
    }

    /** Schließt den Einsatz mit dem Bericht ab (POST …/work/complete). */
    suspend fun complete(token: String, id: Int, report: WorkReport): Result<Unit> =
        action(token, id, "complete", reportJson(report))

    /** Erfasst die Kundenrückmeldung zum Einsatz. */
    suspend fun feedback(token: String, id: Int, confirmed: Boolean, comment: String): Result<Unit> =
        action(token, id, "feedback", JSONObject().put("confirmed", confirmed).put("comment", comment.trim()))

    /** Admin-Freigabe des Einsatzberichts. */
    suspend fun review(token: String, id: Int, approved: Boolean, note: String): Result<Unit> =
        action(token, id, "review", JSONObject().put("approved", approved).put("note", note.trim()))

    /**
     * The reason is sent as given, while resumeAt and note are trimmed.
     */
    suspend fun hold(token: String, id: Int, reason: String, resumeAt: String, note: String): Result<Unit> =
        action(token, id, "hold", JSONObject()
            .put("reason", reason).put("resumeAt", resumeAt.trim()).put("note", note.trim()))

    /**
     * Resume sends an empty JSON object as its body.
     */
    suspend fun resume(token: String, id: Int): Result<Unit> =
        action(token, id, "resume", JSONObject())

    /**
     * Used by both save and complete, so both send the same fields: the text fields are trimmed
     * and outcome is passed unchanged.
     */
    private fun reportJson(report: WorkReport) = JSONObject()
        .put("cause", report.cause.trim())
        .put("workDone", report.workDone.trim())
        .put("outcome", report.outcome)
        .put("customerInstructions", report.customerInstructions.trim())
        .put("internalNotes", report.internalNotes.trim())

    /**
     * The action name becomes the last path segment; for example, id 42 with "hold" posts to
     * /api/requests/42/work/hold.
     */
    private suspend fun action(token: String, id: Int, action: String, body: JSONObject): Result<Unit> =
        attempt {
            requireSuccess(
                HttpClient.postJson("$baseUrl/api/requests/$id/work/$action", body.toString(), headers(token))
            )
        }

    /** Maschinenliste für das Personal (GET /api/staff/machines). */
    suspend fun machines(token: String): Result<List<StaffMachine>> = attempt {
        // The top-level body must be a JSON array; any missing field in an entry becomes an empty
        // string through optString.
        val array = JSONArray(requireSuccess(HttpClient.get("$baseUrl/api/staff/machines", headers(token))))
        (0 until array.length()).map { i ->
            val o = array.getJSONObject(i)
            StaffMachine(o.optString("id"), o.optString("serial"), o.optString("model"), o.optString("label"))
        }
    }

    /** Erfasst eine Anfrage über POST /api/staff/requests und liefert die
     *  neue Anfrage-ID. */
    suspend fun create(
        token: String,
        serial: String,
        errorCode: String,
        description: String,
        email: String,
        phone: String,
        available: Boolean,
    ): Result<Int> = attempt {
        // The serial is sent untrimmed, unlike the other text fields.
        val body = JSONObject()
            .put("serial", serial)
            .put("errorCode", errorCode.trim())
            .put("description", description.trim())
            .put("contactEmail", email.trim())
            .put("contactPhone", phone.trim())
            .put("available", available)
            // Kanal-Etikett: die App meldet sich als Betreiber.
            .put("channel", "operator")
        // The response is expected to be a JSON object containing the new request's id.
        val response = requireSuccess(
            HttpClient.postJson("$baseUrl/api/staff/requests", body.toString(), headers(token))
        )
        // getInt throws if id is missing or not numeric, so a 2xx reply without an id still
        // becomes WorkOrderFailure(0).
        JSONObject(response).getInt("id")
    }

    /** Eigene Anfragen des Kunden: GET /api/requests/history. */
    suspend fun customerHistory(token: String): Result<List<RequestStatus>> = attempt {
        val response = requireSuccess(HttpClient.get("$baseUrl/api/requests/history", headers(token)))
        // A single malformed entry makes the whole list fail, because the mapping runs inside one
        // attempt.
        val array = JSONArray(response)
        (0 until array.length()).map { i ->
            val o = array.getJSONObject(i)
            // id is required through getInt, while missing numeric fields default to 0 and a
            // missing priority defaults to "normal".
            RequestStatus(
                id = o.getInt("id"),
                requestNumber = o.optString("requestNumber"),
                serial = o.optString("serial"),
                errorCode = o.optString("errorCode"),
                status = o.optString("status"),
                position = o.optInt("position"),
                technicianName = o.optString("technicianName"),
                callId = o.optInt("callId"),
                technicianId = o.optInt("technicianId"),
                description = o.optString("description"),
                priority = o.optString("priority", "normal"),
                originalRequestId = o.optInt("originalRequestId"),
            )
        }
    }

    /** Lesbarer Wert: fehlend/null → "" */
    private fun text(obj: JSONObject, key: String): String = if (obj.isNull(key)) "" else obj.optString(key)

    /**
     * report and hold are both optional, and each stays null when its key is absent or is not a
     * JSON object.
     */
    private fun parse(data: JSONObject): WorkOrder {
        val reportJson = data.optJSONObject("report")
        val report = reportJson?.let {
            val cause = text(it, "cause")
            val workDone = text(it, "workDone")
            // Only the three known outcomes are kept; a missing or unknown value such as "pending"
            // falls back to "resolved".
            val outcome = text(it, "outcome").takeIf { o -> o in listOf("resolved", "unresolved", "onsite_required") }
                ?: "resolved"
            val instructions = text(it, "customerInstructions")
            val internal = text(it, "internalNotes")
            val finalizedAt = text(it, "finalizedAt")
            val tech = text(it, "technicianName")
            // Fehlende Kundenrückmeldung bzw. Freigabe ⇒ null.
            val fbJson = it.optJSONObject("customerFeedback")
            // A missing confirmed flag reads as false, so an empty feedback object still yields an
            // unconfirmed WorkFeedback.
            val feedback = fbJson?.let { f ->
                WorkFeedback(
                    confirmed = f.optBoolean("confirmed"),
                    comment = text(f, "comment"),
                    at = text(f, "at"),
                )
            }
            val revJson = it.optJSONObject("review")
            // As with feedback, a review object without approved reads as not approved.
            val review = revJson?.let { r ->
                WorkReview(
                    approved = r.optBoolean("approved"),
                    note = text(r, "note"),
                    adminName = text(r, "adminName"),
                    at = text(r, "at"),
                )
            }
            WorkReport(cause, workDone, outcome, instructions, internal, finalizedAt, tech, feedback, review)
        }
        val holdJson = data.optJSONObject("hold")
        // A missing active flag reads as false.
        val hold = holdJson?.let {
            WorkHold(
                reason = text(it, "reason"),
                resumeAt = text(it, "resumeAt"),
                note = text(it, "note"),
                active = it.optBoolean("active"),
            )
        }
        return WorkOrder(report, hold)
    }
}
