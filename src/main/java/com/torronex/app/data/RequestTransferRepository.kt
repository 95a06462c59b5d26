/*
 * Wraps a REST backend for handing requests from one technician to another. targets builds a
 * TransferTargets from two GET calls, propose creates a transfer, list reads existing transfers
 * and respond posts an action on one of them. Each method runs inside runCatching, so network
 * errors, unexpected status codes and JSON parse errors come back as a failed Result instead of
 * being thrown. The methods share only baseUrl and the bearer token passed on each call.
 */
package com.torronex.app.data

import com.torronex.app.core.Config
import org.json.JSONArray
import org.json.JSONObject

class RequestTransferRepository(private val baseUrl: String = Config.baseUrl) {

    /** Taken/video requests this tech owns + online, active techs (excluding me). */
    suspend fun targets(
        token: String,
        myId: Int,
    ): Result<TransferTargets> = runCatching {
        val auth = mapOf("Authorization" to "Bearer $token")
        val board = HttpClient.get("$baseUrl/api/requests/board", auth)
        // A non-200 board response throws here, so the technicians call is never made and the
        // whole Result fails.
        if (board.code != 200) error("HTTP ${board.code}")
        val rArr = JSONArray(board.body)
        val owned = (0 until rArr.length()).mapNotNull { i ->
            val o = rArr.getJSONObject(i)
            // optInt gives 0 when technicianId is missing, so an unassigned request is kept only
            // if myId is 0.
            if (o.optInt("technicianId") == myId &&
                o.optString("status") in listOf("TAKEN", "VIDEO")
            ) OwnedTransferRequest(
                o.getInt("id"),
                o.optString("requestNumber"),
                o.optString("serial"),
            ) else null
        }
        val techs = HttpClient.get("$baseUrl/api/technicians", auth)
        if (techs.code != 200) error("HTTP ${techs.code}")
        val tArr = JSONArray(techs.body)
        val recipients = (0 until tArr.length()).mapNotNull { i ->
            val t = tArr.getJSONObject(i)
            // A missing id makes getInt throw and fails the whole Result. Missing active or online
            // flags default to false, which excludes that technician. A blank name falls back to
            // username.
            if (t.getInt("id") != myId &&
                t.optBoolean("active", false) &&
                t.optBoolean("online", false)
            ) TransferRecipient(t.getInt("id"), t.optString("name").ifBlank { t.optString("username") }) else null
        }
        TransferTargets(owned, recipients)
    }

    suspend fun propose(
        token: String,
        requestId: Int,
        toTechId: Int,
    ): Result<Unit> = runCatching {
        // Non-positive ids fail the Result before any network call is made.
        require(requestId > 0 && toTechId > 0)
        val r = HttpClient.postJson(
            "$baseUrl/api/requests/$requestId/transfer",
            org.json.JSONObject().put("toTechId", toTechId).toString(),
            mapOf("Authorization" to "Bearer $token"),
        )
        // Both 200 and 202 count as success, but the body must still say "pending". For example, a
        // 202 with status "accepted" fails with "Check failed."
        if (r.code !in listOf(200, 202)) error("HTTP ${r.code}")
        if (JSONObject(r.body).optString("status") != "pending") error("Check failed.")
    }

    suspend fun list(token: String): Result<List<RequestTransfer>> = runCatching {
        val r = HttpClient.get(
            "$baseUrl/api/request-transfers",
            mapOf("Authorization" to "Bearer $token"),
        )
        if (r.code != 200) error("HTTP ${r.code}")
        val arr = JSONArray(r.body)
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // Fields read with getInt are required, so one missing value fails the entire list.
            // Fields read with optString become empty strings when absent.
            RequestTransfer(
                id = o.getInt("id"),
                requestId = o.getInt("requestId"),
                requestNumber = o.optString("requestNumber"),
                serial = o.optString("serial"),
                fromTechId = o.getInt("fromTechId"),
                toTechId = o.getInt("toTechId"),
                fromName = o.optString("fromName"),
                toName = o.optString("toName"),
                status = o.optString("status"),
                expiresAt = o.optString("expiresAt"),
            )
        }
    }

    /** Sends an accept, decline or cancel response for a transfer. */
    suspend fun respond(
        token: String,
        transfer: RequestTransfer,
        action: String, // accept | decline | cancel
    ): Result<Unit> = runCatching {
        // The action goes into the path. For example, "accept" on requestId 42 posts to
        // /api/requests/42/transfer-accept.
        require(action in listOf("accept", "decline", "cancel"))
        val r = HttpClient.postJson(
            "$baseUrl/api/requests/${transfer.requestId}/transfer-$action",
            org.json.JSONObject().put("transferId", transfer.id).toString(),
            mapOf("Authorization" to "Bearer $token"),
        )
        if (r.code != 200) {
            // The error body is parsed inside its own runCatching. A non-JSON body yields an empty
            // message, such as "HTTP 409: ", rather than a parse exception.
            val err = runCatching { org.json.JSONObject(r.body).optString("error") }
                .getOrDefault("")
            error("HTTP ${r.code}: $err")
        }
    }
}
