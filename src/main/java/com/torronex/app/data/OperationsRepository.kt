/*
 * Wraps the backend's HTTP API for reopening requests, guest links, supervisor listings,
 * priorities and ticket attachments, notes, time entries and contracts, and maps the JSON replies
 * into model objects. Every public call runs inside attempt and returns a Result. Most requests go
 * through get or post and then checked, which turns non-2xx replies into WorkOrderFailure. The
 * only stored state is the base URL; the bearer token is passed into each call.
 */
package com.torronex.app.data

import android.util.Base64
import com.torronex.app.core.Config
import com.torronex.app.data.model.RequestStatus
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

class OperationsRepository(private val baseUrl: String = Config.baseUrl) {
    private fun header(token: String) = mapOf("Authorization" to "Bearer $token")
    private fun enc(value: String) = URLEncoder.encode(value, "UTF-8")

    /**
     * Any status outside 200–299, for example 404, throws WorkOrderFailure with that code. The
     * reason is read from the body's "error" field, and a body that is not JSON gives an empty
     * reason instead of a parse exception.
     */
    private fun checked(result: HttpResult): String {
        if (result.code !in 200..299) {
            val reason = runCatching { JSONObject(result.body).optString("error") }.getOrDefault("")
            throw WorkOrderFailure(result.code, reason)
        }
        return result.body
    }

    // Wraps a call in a Result; cancellation is rethrown, unexpected errors become a generic failure.
    private suspend fun <T> attempt(block: suspend () -> T): Result<T> = try {
        Result.success(block())
    } catch (error: CancellationException) {
        // This catch must come before the generic Exception catch, because CancellationException
        // is itself an Exception and would otherwise be turned into a failed Result.
        throw error
    } catch (error: WorkOrderFailure) {
        Result.failure(error)
    } catch (error: Exception) {
        // Errors such as JSONException or a failed require check end up here, so callers see code
        // 0 for any failure that is not an HTTP status.
        Result.failure(WorkOrderFailure(0))
    }

    private suspend fun get(token: String, path: String) = checked(HttpClient.get(baseUrl + path, header(token)))

    private suspend fun post(token: String, path: String, body: JSONObject) =
        checked(HttpClient.postJson(baseUrl + path, body.toString(), header(token)))

    suspend fun reopen(token: String, id: Int, reason: String): Result<ReopenedRequest> = attempt {
        // The reason is trimmed before sending. id and originalRequestId are required, so a
        // missing one gives code 0, while requestNumber and reused default to empty and false.
        val json = JSONObject(post(token, "/api/requests/$id/reopen", JSONObject().put("reason", reason.trim())))
        ReopenedRequest(json.getInt("id"), json.optString("requestNumber"), json.getInt("originalRequestId"), json.optBoolean("reused"))
    }

    suspend fun guestStatus(token: String, id: Int): Result<GuestLink> = attempt {
        val json = JSONObject(get(token, "/api/requests/$id/guest-link"))
        // The status reply supplies no URL path, so the link is built with an empty path and only
        // its expiry and active flag are filled in.
        GuestLink("", json.optString("expiresAt"), json.optBoolean("active"))
    }

    suspend fun createGuest(token: String, id: Int): Result<GuestLink> = attempt {
        // Asks for a 60-minute link. urlPath is required, and the new link is marked active
        // without reading that from the reply.
        val json = JSONObject(post(token, "/api/requests/$id/guest-link", JSONObject().put("ttlMinutes", 60)))
        GuestLink(json.getString("urlPath"), json.optString("expiresAt"), true)
    }

    suspend fun revokeGuest(token: String, id: Int): Result<Unit> = attempt {
        // Sends a DELETE with an empty JSON object as the body. Only the status code matters, and
        // the reply body is discarded.
        checked(HttpClient.deleteJson(baseUrl + "/api/requests/$id/guest-link", "{}", header(token)))
        Unit
    }

    suspend fun supervisor(
        token: String, serial: String, technicianId: String, priority: String,
        holdReason: String, minAgeHours: String, status: String
    ): Result<SupervisorSnapshot> = attempt {
        // Blank filters are dropped and the values are URL-encoded. For example, serial "A B" and
        // priority "high" with every other filter blank give "serial=A+B&priority=high&limit=200".
        // The limit is always present, so the query string is never empty.
        val filters = listOf(
            "serial" to serial, "technicianId" to technicianId, "priority" to priority,
            "holdReason" to holdReason, "minAgeHours" to minAgeHours, "status" to status, "limit" to "200"
        ).filter { it.second.isNotBlank() }.joinToString("&") { "${it.first}=${enc(it.second)}" }
        val json = JSONObject(get(token, "/api/admin/supervisor?$filters"))
        val items = json.optJSONArray("items") ?: JSONArray()
        val technicians = json.optJSONArray("technicians") ?: JSONArray()
        // The summary object may be absent, in which case each count in the text below shows 0.
        val summary = json.optJSONObject("summary")
        SupervisorSnapshot(
            items = (0 until items.length()).map { index ->
                val item = items.getJSONObject(index)
                // Constructor positions the supervisor item does not supply get "" or 0. onHold is
                // true only when a hold object exists and its active flag is true.
                SupervisorItem(
                    RequestStatus(
                        item.getInt("id"), item.optString("requestNumber"),
                        item.optString("serial"), "", item.optString("status"), 0,
                        item.optString("technicianName"), 0,
                        createdAt = item.optString("createdAt"),
                        technicianId = item.optInt("technicianId"),
                        description = item.optString("description"),
                        onHold = item.optJSONObject("hold")?.optBoolean("active") == true
                    ),
                    priority = item.optString("priority", "normal"),
                    priorityNote = item.optString("priorityNote"),
                    holdReason = item.optJSONObject("hold")?.optString("reason").orEmpty()
                )
            },
            summary = "OPEN ${summary?.optInt("open") ?: 0} · TAKEN ${summary?.optInt("taken") ?: 0} · VIDEO ${summary?.optInt("video") ?: 0} · HOLD ${summary?.optInt("onHold") ?: 0}",
            truncated = json.optBoolean("truncated"),
            technicians = (0 until technicians.length()).map { index ->
                val technician = technicians.getJSONObject(index)
                // Each technician becomes its id, or 0 if missing, paired with a label such as
                // "Name (3)", where 3 is the activeCount.
                technician.optInt("id") to "${technician.optString("name")} (${technician.optInt("activeCount")})"
            }
        )
    }

    suspend fun priority(token: String, id: Int, priority: String, note: String): Result<Unit> = attempt {
        // The note is trimmed before sending, and the reply body is ignored.
        post(token, "/api/admin/requests/$id/priority", JSONObject().put("priority", priority).put("note", note.trim()))
        Unit
    }

    suspend fun attachments(token: String, ticketId: Int): Result<List<CwAttachment>> = attempt {
        // A missing items array yields an empty list rather than an error.
        val array = JSONObject(get(token, "/api/connectwise/tickets/$ticketId/attachments")).optJSONArray("items") ?: JSONArray()
        (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            // The attachment id is required as a string, and the status defaults to "staged" when
            // absent.
            CwAttachment(item.getString("id"), item.optString("filename"), item.optString("mimeType"), item.optLong("sizeBytes"), item.optString("visibility"), item.optString("status", "staged"))
        }
    }

    suspend fun stageAttachment(token: String, ticketId: Int, filename: String, mime: String, bytes: ByteArray, visibility: String): Result<Unit> = attempt {
        // Rejects empty files and files over 5,242,880 bytes. The bytes are sent as single-line
        // Base64, which makes the payload about a third larger.
        require(bytes.size in 1..5_242_880)
        post(token, "/api/connectwise/tickets/$ticketId/attachments", JSONObject()
            .put("filename", filename).put("mimeType", mime).put("dataBase64", Base64.encodeToString(bytes, Base64.NO_WRAP))
            .put("visibility", visibility))
        Unit
    }

    suspend fun downloadAttachment(token: String, ticketId: Int, attachment: CwAttachment): Result<ByteArray> = attempt {
        // The id must be 1–100 letters, digits, underscores or hyphens before it is placed
        // unescaped in the URL path. This call does not go through checked; the upload size cap is
        // passed on to getBytes.
        require(attachment.id.matches(Regex("[A-Za-z0-9_-]{1,100}")))
        HttpClient.getBytes(
            "$baseUrl/api/connectwise/tickets/$ticketId/attachments/${attachment.id}/download",
            header(token),
            5_242_880
        )
    }

    suspend fun cockpit(token: String, ticketId: Int, serial: String): Result<TicketCockpit> = attempt {
        // The notes and time entries are fetched one after the other and must be top-level JSON
        // arrays. If either fails, the whole cockpit fails.
        val notesArray = JSONArray(get(token, "/api/connectwise/tickets/$ticketId/notes"))
        val timeArray = JSONArray(get(token, "/api/connectwise/tickets/$ticketId/time-entries"))
        // A failed contract lookup leaves the contract section empty instead of failing the whole cockpit.
        val contract = if (serial.isBlank()) null else try {
            JSONObject(get(token, "/api/connectwise/contract?serial=${enc(serial)}"))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            null
        }
        TicketCockpit(
            notes = rows(notesArray) {
                "${it.optString("text")}\n${it.optJSONObject("member")?.optString("name")?.ifBlank { null } ?: it.optString("createdBy")} ${it.optString("dateCreated")}"
            },
            times = rows(timeArray) {
                "${it.optDouble("actualHours", 0.0)} h · ${it.optString("notes")}\n${it.optJSONObject("member")?.optString("name").orEmpty()} ${it.optString("timeStart")}"
            },
            company = contract?.optJSONObject("company")?.let {
                "${it.optString("companyName")} · ${it.optString("companyIdentifier")} · ${it.optString("territoryName")}"
            }.orEmpty(),
            agreements = rows(contract?.optJSONArray("agreements") ?: JSONArray()) {
                "${it.optString("name")} · ${it.optString("agreementStatus")}\n${it.optString("startDate")} — ${it.optString("endDate")}"
            }
        )
    }

    /**
     * Maps each array element through transform, keeping the order; an empty array gives an empty
     * list.
     */
    private fun rows(array: JSONArray, transform: (JSONObject) -> String) =
        (0 until array.length()).map { transform(array.getJSONObject(it)) }
}
