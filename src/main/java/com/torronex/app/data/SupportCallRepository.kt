/*
 * Wraps the support-call HTTP API: each suspend method sends one request through HttpClient with
 * the session token as a Bearer header, then maps the status code to a Result. create, list and
 * accept parse the reply with parseCall, and videoToken builds a VideoTokenInfo. callState and
 * endCall use lifecycleResult instead of per-code messages. Because videoToken maps 409 to "not
 * yet accepted", a call must be accepted before its video token is requested.
 */
package com.torronex.app.data

import com.torronex.app.core.Config
import com.torronex.app.data.model.SupportCall
import com.torronex.app.data.model.VideoTokenInfo
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Accesso alle richieste di assistenza sul server.
 */
class SupportCallRepository(private val baseUrl: String = Config.baseUrl) {

    /** Crea una nuova richiesta e restituisce la versione creata dal server. */
    suspend fun create(
        token: String,
        shopId: String,
        machineId: String,
        description: String = ""
    ): Result<SupportCall> = try {
        // All three fields go into the JSON body even when description keeps its default.
        val body = JSONObject()
            .put("shopId", shopId)
            .put("machineId", machineId)
            .put("description", description)
            .toString()
        val res = HttpClient.postJson(
            "$baseUrl/api/support-calls",
            body,
            mapOf("Authorization" to "Bearer $token")
        )
        // Any 2xx counts as success, and its body must be one call object. Unlisted codes get the
        // generic text, so a 500 reply gives "Errore server (HTTP 500)".
        when (res.code) {
            in 200..299 -> Result.success(parseCall(JSONObject(res.body)))
            401 -> Result.failure(Exception("Sessione non valida, rifai il login"))
            400 -> Result.failure(Exception("Dati QR non validi"))
            else -> Result.failure(Exception("Errore server (HTTP ${res.code})"))
        }
    } catch (e: Exception) {
        // Parsing runs inside the try, so JSON errors from parseCall also end up here alongside
        // network errors, with the original message appended.
        Result.failure(Exception("Impossibile contattare il server: ${e.message}"))
    }

    /** Elenco delle richieste di assistenza. */
    suspend fun list(token: String): Result<List<SupportCall>> = try {
        val res = HttpClient.get(
            "$baseUrl/api/support-calls",
            mapOf("Authorization" to "Bearer $token")
        )
        when (res.code) {
            in 200..299 -> {
                val arr = JSONArray(res.body)
                // Elements are parsed in index order, and a missing required key in any element
                // fails the whole list.
                Result.success((0 until arr.length()).map { parseCall(arr.getJSONObject(it)) })
            }
            401 -> Result.failure(Exception("Sessione non valida, rifai il login"))
            else -> Result.failure(Exception("Errore server (HTTP ${res.code})"))
        }
    } catch (e: Exception) {
        Result.failure(Exception("Impossibile contattare il server: ${e.message}"))
    }

    /** Accetta la richiesta indicata. */
    suspend fun accept(token: String, callId: Int): Result<SupportCall> = try {
        val res = HttpClient.postJson(
            "$baseUrl/api/support-calls/$callId/accept",
            "",
            mapOf("Authorization" to "Bearer $token")
        )
        // 403 is for a non-technician, 404 for an unknown id, and 409 for a call that is already
        // accepted.
        when (res.code) {
            in 200..299 -> Result.success(parseCall(JSONObject(res.body)))
            401 -> Result.failure(Exception("Sessione non valida, rifai il login"))
            403 -> Result.failure(Exception("Solo un tecnico può accettare"))
            404 -> Result.failure(Exception("Richiesta non trovata"))
            409 -> Result.failure(Exception("Richiesta già accettata"))
            else -> Result.failure(Exception("Errore server (HTTP ${res.code})"))
        }
    } catch (e: Exception) {
        Result.failure(Exception("Impossibile contattare il server: ${e.message}"))
    }

    /** Ottiene il token per la sessione video della richiesta accettata. */
    suspend fun videoToken(token: String, callId: Int): Result<VideoTokenInfo> = try {
        val res = HttpClient.postJson(
            "$baseUrl/api/support-calls/$callId/video-token",
            "",
            mapOf("Authorization" to "Bearer $token")
        )
        when (res.code) {
            in 200..299 -> {
                // url, room and token are required and throw if absent. mode defaults to video,
                // and callId defaults to the id that was requested.
                val j = JSONObject(res.body)
                Result.success(
                    VideoTokenInfo(
                        url = j.getString("url"),
                        room = j.getString("room"),
                        token = j.getString("token"),
                        identity = j.optString("identity"),
                        mode = j.optString("mode", "video"),
                        callId = j.optInt("callId", callId)
                    )
                )
            }
            401 -> Result.failure(Exception("Sessione non valida, rifai il login"))
            403 -> Result.failure(Exception("Non sei un partecipante di questa richiesta"))
            404 -> Result.failure(Exception("Richiesta non trovata"))
            409 -> Result.failure(Exception("La richiesta non è ancora stata accettata"))
            else -> Result.failure(Exception("Errore server (HTTP ${res.code})"))
        }
    } catch (e: Exception) {
        Result.failure(Exception("Impossibile contattare il server: ${e.message}"))
    }

    /**
     * Invia l'heartbeat se connesso, altrimenti legge lo stato della richiesta.
     * Restituisce `closed` per le risposte HTTP 401, 403 e 404.
     */
    suspend fun callState(token: String, callId: Int, connected: Boolean): Result<String> =
        lifecycleResult {
            // Connected clients post a heartbeat, and the others read status. Both replies are
            // handled the same way below.
            val response = if (connected) {
                HttpClient.postJson(
                    "$baseUrl/api/support-calls/$callId/heartbeat",
                    "",
                    mapOf("Authorization" to "Bearer $token")
                )
            } else {
                HttpClient.get(
                    "$baseUrl/api/support-calls/$callId/status",
                    mapOf("Authorization" to "Bearer $token")
                )
            }
            // Auth and not-found answers become a successful closed state rather than a failure.
            if (response.code in listOf(401, 403, 404)) return@lifecycleResult "closed"
            // Only exactly 200 passes, unlike the 2xx ranges above. error throws
            // IllegalStateException, which lifecycleResult turns into a failure.
            if (response.code != 200) error("HTTP ${response.code}")
            JSONObject(response.body).getString("status")
        }

    /** Termina la chiamata per la richiesta indicata. */
    suspend fun endCall(token: String, callId: Int): Result<Unit> =
        lifecycleResult {
            val response = HttpClient.postJson(
                "$baseUrl/api/support-calls/$callId/end",
                "",
                mapOf("Authorization" to "Bearer $token")
            )
            if (response.code != 200) error("HTTP ${response.code}")
        }

    /**
     * Rethrows CancellationException so coroutine cancellation still propagates, and wraps every
     * other exception as a failure that keeps its original message.
     */
    private suspend fun <T> lifecycleResult(block: suspend () -> T): Result<T> =
        try { Result.success(block()) } catch (e: CancellationException) { throw e } catch (e: Exception) { Result.failure(e) }

    /**
     * id, shopId, machineId, status and createdAt are required and throw JSONException when
     * missing, while customerName is optional.
     */
    private fun parseCall(j: JSONObject) = SupportCall(
        id = j.getInt("id"),
        shopId = j.getString("shopId"),
        machineId = j.getString("machineId"),
        status = j.getString("status"),
        createdAt = j.getString("createdAt"),
        customerName = j.optString("customerName")
    )
}
