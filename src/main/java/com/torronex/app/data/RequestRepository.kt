/*
 * Wraps the server's HTTP API for support content, assistance requests, technician presence and CW
 * tickets, and returns every outcome as a Kotlin Result instead of throwing. Each public method
 * builds a URL under baseUrl and sends the session token as a Bearer Authorization header through
 * HttpClient. A 2xx body is mapped to model objects by the private parse helpers, and any other
 * status becomes a failure with a message for the user. Exceptions raised inside a call are caught
 * and returned as failures, including JSON errors while reading a 2xx body. The only state is
 * baseUrl, so the methods can be called in any order.
 */
package com.torronex.app.data

import com.torronex.app.core.Config
import com.torronex.app.data.model.ChecklistStep
import com.torronex.app.data.model.CwHistoryItem
import com.torronex.app.data.model.CwInfo
import com.torronex.app.data.model.CwTicket
import com.torronex.app.data.model.CwTicketBoard
import com.torronex.app.data.model.RequestStatus
import com.torronex.app.data.model.StepMedia
import com.torronex.app.data.model.SupportContent
import com.torronex.app.data.model.TechnicianStatus
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/** Accesso alle API tecnico/richieste. */
class RequestRepository(private val baseUrl: String = Config.baseUrl) {

    /** Contenuto di supporto (errore + passi checklist) per seriale ed errore. Auth richiesto. */
    suspend fun supportContent(token: String, serial: String, errorCode: String): Result<SupportContent> = try {
        // Both query values go through enc, so a serial or code that contains spaces, & or =
        // cannot break the query string.
        val url = "$baseUrl/api/support-content?errorCode=${enc(errorCode)}&serial=${enc(serial)}"
        val res = HttpClient.get(url, mapOf("Authorization" to "Bearer $token"))
        when {
            res.code in 200..299 -> {
                // The body must be a JSON object. When "error" is absent, every error field below
                // falls back to an empty string and live falls back to false.
                val o = JSONObject(res.body)
                val err = o.optJSONObject("error")
                // A missing "items" array gives an empty step list rather than a failure.
                val arr = o.optJSONArray("items") ?: JSONArray()
                // opt is used instead of getJSONObject because an item may be either a plain
                // string or an object, and parseStep handles both.
                val steps = (0 until arr.length()).map { i -> parseStep(arr.opt(i)) }
                Result.success(
                    SupportContent(
                        model = o.optString("model"),
                        code = err?.optString("code") ?: "",
                        title = err?.optString("title") ?: "",
                        description = err?.optString("description") ?: "",
                        severity = err?.optString("severity") ?: "",
                        videoPath = err?.optString("videoPath") ?: "",
                        live = err?.optBoolean("live", false) ?: false,
                        steps = steps,
                    )
                )
            }
            // Only 401 gets a login hint. Any other non-2xx status, such as 404 or 500, ends in
            // the generic server error that carries the code.
            res.code == 401 -> Result.failure(Exception("Sessione non valida, rifai il login"))
            else -> Result.failure(Exception("Errore server (HTTP ${res.code})"))
        }
    } catch (e: Exception) {
        // This catch also receives malformed JSON and missing required keys in a 2xx body, so
        // those cases get the same "cannot contact the server" prefix as network errors.
        Result.failure(Exception("Impossibile contattare il server: ${e.message}"))
    }

    /** Crea una nuova richiesta di assistenza. Ritorna l'id della richiesta. */
    suspend fun createRequest(
        token: String, serial: String, errorCode: String,
        completedChecks: List<Boolean>, email: String, phone: String, available: Boolean,
        cleaningPhotos: List<String> = emptyList(),
        deviceToken: String = "",
        description: String = "Richiesta da app",
    ): Result<Int> = try {
        // Each boolean becomes {id, ok} with a 1-based id taken from its position. For example,
        // [true, false] is sent as [{"id":"1","ok":true},{"id":"2","ok":false}], so the list order
        // must follow the checklist step order.
        val checks = JSONArray().apply {
            completedChecks.forEachIndexed { i, ok -> put(JSONObject().put("id", (i + 1).toString()).put("ok", ok)) }
        }
        // Photo strings are sent as given. With the default empty list the field is still present,
        // as [].
        val photos = JSONArray().apply { cleaningPhotos.forEach { put(it) } }
        // Only description is trimmed. channel is always "app", and deviceToken is sent even when
        // it is empty.
        val body = JSONObject()
            .put("errorCode", errorCode).put("serial", serial).put("description", description.trim()).put("email", email).put("phone", phone)
            .put("available", available).put("completedChecks", checks).put("cleaningPhotos", photos).put("channel", "app").put("deviceToken", deviceToken)
            .toString()
        val res = HttpClient.postJson("$baseUrl/api/requests", body, mapOf("Authorization" to "Bearer $token"))
        when {
            // getInt throws if "id" is missing or not numeric, and the catch below turns that into
            // a failure.
            res.code in 200..299 -> Result.success(JSONObject(res.body).getInt("id"))
            res.code == 401 -> Result.failure(Exception("Sessione non valida, rifai il login"))
            else -> Result.failure(Exception("Errore server (HTTP ${res.code})"))
        }
    } catch (e: Exception) {
        Result.failure(Exception("Impossibile contattare il server: ${e.message}"))
    }

    /** Carica un file codificato in base64; ritorna l'URL del file caricato. */
    suspend fun uploadMedia(token: String, filename: String, dataBase64: String): Result<String> = try {
        // The caller must pass content that is already base64-encoded. It is embedded unchanged in
        // the JSON body, so the whole file is held in memory as one string.
        val body = JSONObject().put("filename", filename).put("dataBase64", dataBase64).toString()
        val res = HttpClient.postJson("$baseUrl/api/upload", body, mapOf("Authorization" to "Bearer $token"))
        when {
            res.code in 200..299 -> Result.success(JSONObject(res.body).getString("url"))
            // 413 and 415 get their own messages. The 30MB figure appears only in the text, and no
            // size is checked here.
            res.code == 413 -> Result.failure(Exception("File troppo grande (max 30MB)"))
            res.code == 415 -> Result.failure(Exception("Tipo file non supportato"))
            else -> Result.failure(Exception("Errore upload (HTTP ${res.code})"))
        }
    } catch (e: Exception) {
        Result.failure(Exception("Impossibile contattare il server: ${e.message}"))
    }

    /** Stato della richiesta (posizione in coda, chiamata). */
    suspend fun getRequest(token: String, id: Int): Result<RequestStatus> =
        getFrom("$baseUrl/api/requests/$id", token)

    /** Lavagna richieste del tecnico. */
    suspend fun board(token: String): Result<List<RequestStatus>> = try {
        val res = HttpClient.get("$baseUrl/api/requests/board", mapOf("Authorization" to "Bearer $token"))
        when {
            res.code in 200..299 -> {
                // The board reply is a top-level JSON array, unlike supportContent, which expects
                // an object.
                val arr = JSONArray(res.body)
                Result.success((0 until arr.length()).map { i -> parseReq(arr.getJSONObject(i)) })
            }
            res.code == 401 -> Result.failure(Exception("Sessione non valida, rifai il login"))
            // 403 gets its own message, separate from the invalid-session case.
            res.code == 403 -> Result.failure(Exception("Solo un tecnico"))
            else -> Result.failure(Exception("Errore server (HTTP ${res.code})"))
        }
    } catch (e: Exception) {
        Result.failure(Exception("Impossibile contattare il server: ${e.message}"))
    }

    /** Storico richieste concluse. */
    suspend fun closed(token: String, from: String = "", to: String = ""): Result<List<RequestStatus>> = try {
        // Blank bounds are left out. With from set to X and to left blank, the URL becomes
        // .../closed?from=X, and with both blank no "?" is added.
        val q = buildList {
            if (from.isNotBlank()) add("from=${enc(from)}")
            if (to.isNotBlank()) add("to=${enc(to)}")
        }.joinToString("&")
        val url = "$baseUrl/api/requests/closed" + if (q.isBlank()) "" else "?$q"
        val res = HttpClient.get(url, mapOf("Authorization" to "Bearer $token"))
        // Every non-2xx status, 401 included, becomes a bare "HTTP <code>" failure here.
        if (res.code in 200..299) {
            val arr = org.json.JSONArray(res.body)
            Result.success((0 until arr.length()).map { i -> parseReq(arr.getJSONObject(i)) })
        } else {
            Result.failure(Exception("HTTP ${res.code}"))
        }
    } catch (e: Exception) {
        Result.failure(Exception("Impossibile caricare lo storico: ${e.message}"))
    }

    /** Prende in carico la richiesta. */
    suspend fun take(token: String, id: Int): Result<Unit> =
        postAction("$baseUrl/api/requests/$id/take", token)

    /** Lista dei tecnici, con presenza. */
    suspend fun technicians(token: String): Result<List<TechnicianStatus>> = try {
        val res = HttpClient.get("$baseUrl/api/technicians", mapOf("Authorization" to "Bearer $token"))
        if (res.code in 200..299) {
            val a = JSONArray(res.body)
            Result.success((0 until a.length()).map { i ->
                val o = a.getJSONObject(i)
                // name falls back to username when "name" is absent. availableManual falls back to
                // the same value as available. avatarUrl passes through absUrl, so relative paths
                // are resolved against baseUrl.
                TechnicianStatus(
                    id = o.getInt("id"),
                    name = o.optString("name", o.optString("username")),
                    username = o.optString("username"),
                    online = o.optBoolean("online", false),
                    available = o.optBoolean("available", false),
                    availableManual = o.optBoolean("availableManual", o.optBoolean("available", false)),
                    inCall = o.optBoolean("inCall", false),
                    activeCount = o.optInt("activeCount", 0),
                    avatarUrl = absUrl(o.optString("avatarUrl")),
                )
            })
        } else {
            Result.failure(Exception("HTTP ${res.code}"))
        }
    } catch (e: Exception) {
        Result.failure(Exception("Impossibile contattare il server: ${e.message}"))
    }

    /** Aggiorna la presenza; la disponibilità manuale è opzionale. */
    suspend fun presence(token: String, available: Boolean? = null): Result<Unit> {
        val body = JSONObject()
        // With available left null the body is {} and carries no availability field. Passing true
        // or false adds it.
        if (available != null) body.put("available", available)
        val json = body.toString()
        return try {
            val res = HttpClient.postJson("$baseUrl/api/me/presence", json, mapOf("Authorization" to "Bearer $token"))
            if (res.code in 200..299) Result.success(Unit) else Result.failure(Exception("HTTP ${res.code}"))
        } catch (e: Exception) {
            Result.failure(Exception("Impossibile contattare il server: ${e.message}"))
        }
    }

    /** Trasferisce la richiesta a un collega. */
    suspend fun transfer(token: String, id: Int, toTechId: Int): Result<Unit> = try {
        // The target colleague is sent as the numeric field toTechId.
        val body = JSONObject().put("toTechId", toTechId).toString()
        val res = HttpClient.postJson("$baseUrl/api/requests/$id/transfer", body, mapOf("Authorization" to "Bearer $token"))
        if (res.code in 200..299) Result.success(Unit) else Result.failure(Exception("HTTP ${res.code}"))
    } catch (e: Exception) {
        Result.failure(Exception("Impossibile contattare il server: ${e.message}"))
    }

    // ---- Ticket ConnectWise ----

    /** Ticket CW del tecnico: assegnati a lui + pool da prendere, + stato bridge. */
    suspend fun cwTickets(token: String): Result<CwTicketBoard> = try {
        val res = HttpClient.get("$baseUrl/api/connectwise/my-tickets", mapOf("Authorization" to "Bearer $token"))
        if (res.code in 200..299) {
            val o = JSONObject(res.body)
            // bridgeOk defaults to true when absent, while mapped defaults to false. A missing
            // "assigned" or "pool" array gives an empty list through parseTickets.
            Result.success(
                CwTicketBoard(
                    mapped = o.optBoolean("mapped"),
                    bridgeOk = o.optBoolean("bridgeOk", true),
                    assigned = parseTickets(o.optJSONArray("assigned")),
                    pool = parseTickets(o.optJSONArray("pool")),
                )
            )
        } else {
            Result.failure(Exception("HTTP ${res.code}"))
        }
    } catch (e: Exception) {
        Result.failure(Exception("Impossibile contattare ConnectWise: ${e.message}"))
    }

    /**
     * A null array gives an empty list. Each element must be an object, otherwise getJSONObject
     * throws and the whole cwTickets call fails.
     */
    private fun parseTickets(arr: org.json.JSONArray?): List<CwTicket> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).map { i ->
            val t = arr.getJSONObject(i)
            val summary = t.optString("summary")
            // Seriale: campo esplicito, altrimenti "... - SERIALE - errore ..."
            val serial = t.optString("serial").ifBlank {
                // Used only when "serial" is blank: it takes the first token found between a dash
                // and "- errore", ignoring case. For "Guasto - SN-100 - errore 42" the lazy group
                // grows from "SN" until the rest of the pattern matches, which gives "SN-100". A
                // summary without this pattern leaves serial empty.
                Regex("-\\s*([A-Za-z0-9][A-Za-z0-9._/-]*?)\\s*-\\s*errore", RegexOption.IGNORE_CASE)
                    .find(summary)?.groupValues?.getOrNull(1)?.trim() ?: ""
            }
            // optInt gives 0 when "id" is absent.
            CwTicket(
                id = t.optInt("id"), summary = summary,
                company = nestedName(t, "company"), status = nestedName(t, "status"),
                board = nestedName(t, "board"), owner = nestedName(t, "owner"),
                serial = serial,
            )
        }
    }

    /**
     * A field may be a nested object, where "name" is preferred and "identifier" is the fallback,
     * or a plain value that is turned into text. An absent key gives an empty string. An explicit
     * JSON null comes back from opt as JSONObject.NULL, whose text is "null".
     */
    private fun nestedName(t: JSONObject, key: String): String {
        val v = t.opt(key)
        return if (v is JSONObject) v.optString("name", v.optString("identifier")) else v?.toString() ?: ""
    }

    /** Prendi in carico un ticket CW (tuo utente CW). */
    suspend fun takeCwTicket(token: String, ticketId: Int): Result<Unit> = try {
        // The ticket id in the path is the only input, and an empty JSON object is sent as the
        // body.
        val res = HttpClient.postJson("$baseUrl/api/connectwise/tickets/$ticketId/assign", "{}", mapOf("Authorization" to "Bearer $token"))
        if (res.code in 200..299) Result.success(Unit) else Result.failure(Exception("HTTP ${res.code}"))
    } catch (e: Exception) {
        Result.failure(Exception("Impossibile contattare ConnectWise: ${e.message}"))
    }

    /** Prepara il contatto cliente TorroNex dal ticket CW selezionato. */
    suspend fun contactCwCustomer(token: String, ticket: CwTicket): Result<RequestStatus> = try {
        // Only serial and summary are sent. An empty serial is still sent, as an empty string.
        val body = JSONObject()
            .put("serial", ticket.serial)
            .put("summary", ticket.summary)
            .toString()
        val res = HttpClient.postJson(
            "$baseUrl/api/connectwise/tickets/${ticket.id}/contact",
            body,
            mapOf("Authorization" to "Bearer $token"),
        )
        // These messages are in English, unlike the rest of the class. 400 and 404 map to the
        // missing-serial and unregistered-machine texts, and a 2xx body is parsed as a request.
        when {
            res.code in 200..299 -> Result.success(parseReq(JSONObject(res.body)))
            res.code == 400 -> Result.failure(Exception("The ticket has no machine serial"))
            res.code == 404 -> Result.failure(Exception("The machine is not registered in TorroNex"))
            else -> Result.failure(Exception("Unable to prepare customer contact (HTTP ${res.code})"))
        }
    } catch (e: Exception) {
        Result.failure(Exception("Unable to contact the server: ${e.message}"))
    }

    /** Chiudi il ticket CW. */
    suspend fun closeCwTicket(token: String, ticketId: Int): Result<Unit> = cwPost(token, ticketId, "close", JSONObject())

    /** Aggiungi una nota al ticket CW. */
    suspend fun addCwNote(token: String, ticketId: Int, text: String): Result<Unit> =
        cwPost(token, ticketId, "notes", JSONObject().put("text", text))

    /** Registra un intervento (time entry) sul ticket CW. */
    suspend fun addCwTime(token: String, ticketId: Int, minutes: Int, notes: String): Result<Unit> =
        cwPost(token, ticketId, "time-entries", JSONObject().put("minutes", minutes).put("notes", notes).put("activityType", "Remote").put("billableStatus", "Billable"))

    /**
     * Shared by close, notes and time-entries: action is appended as the last path segment. For
     * example, ticket 42 with "notes" posts to /api/connectwise/tickets/42/notes. Any non-2xx
     * status becomes "HTTP <code>".
     */
    private suspend fun cwPost(token: String, ticketId: Int, action: String, body: JSONObject): Result<Unit> = try {
        val res = HttpClient.postJson("$baseUrl/api/connectwise/tickets/$ticketId/$action", body.toString(), mapOf("Authorization" to "Bearer $token"))
        if (res.code in 200..299) Result.success(Unit) else Result.failure(Exception("HTTP ${res.code}"))
    } catch (e: Exception) {
        Result.failure(Exception("Impossibile contattare ConnectWise: ${e.message}"))
    }

    /** Storico macchina: interventi CW sul seriale, un elemento per ticket. */
    suspend fun cwHistory(token: String, serial: String): Result<List<CwHistoryItem>> = try {
        // The serial is URL-encoded. The list is read from the "activity" key, and a missing key
        // gives an empty list.
        val res = HttpClient.get("$baseUrl/api/connectwise/activity?serial=${enc(serial)}", mapOf("Authorization" to "Bearer $token"))
        if (res.code in 200..299) {
            val o = JSONObject(res.body)
            val arr = o.optJSONArray("activity") ?: JSONArray()
            // Items whose ticketId is 0, meaning absent, are dropped. Duplicates are then
            // collapsed, keeping the first item for each ticket, so entries for tickets 7, 7 and 0
            // become a single item for 7.
            Result.success((0 until arr.length()).map { i ->
                val a = arr.getJSONObject(i)
                CwHistoryItem(a.optInt("ticketId"), a.optString("requestNumber"), a.optString("notes"), a.optString("createdAt"))
            }.filter { it.ticketId > 0 }.distinctBy { it.ticketId })
        } else {
            Result.failure(Exception("HTTP ${res.code}"))
        }
    } catch (e: Exception) {
        Result.failure(Exception("Impossibile caricare lo storico macchina: ${e.message}"))
    }

    /** Avvia una chiamata sulla richiesta; ritorna l'id della chiamata. */
    // audio=true → /audio (voice-only); video di default.
    suspend fun startVideo(token: String, id: Int, audio: Boolean = false): Result<Int> {
        // audio selects the audio endpoint, otherwise video is used. Both expect a numeric
        // "callId" in the reply, and getInt throws without it.
        val path = if (audio) "audio" else "video"
        return try {
            // The body is an empty string, as in postAction.
            val res = HttpClient.postJson("$baseUrl/api/requests/$id/$path", "", mapOf("Authorization" to "Bearer $token"))
            if (res.code in 200..299) Result.success(JSONObject(res.body).getInt("callId"))
            else Result.failure(Exception("Errore avvio chiamata (HTTP ${res.code})"))
        } catch (e: Exception) {
            Result.failure(Exception("Impossibile contattare il server: ${e.message}"))
        }
    }

    /** Chiude la richiesta. */
    suspend fun close(token: String, id: Int): Result<Unit> =
        postAction("$baseUrl/api/requests/$id/close", token)

    /** Dettagli CW del seriale (cliente/configurazione/territorio). */
    suspend fun cwInfo(token: String, serial: String): Result<CwInfo?> = try {
        // active is read from "configurationActive", not from "active"; other missing fields
        // become empty strings.
        val res = HttpClient.get("$baseUrl/api/connectwise/info?serial=${enc(serial)}", mapOf("Authorization" to "Bearer $token"))
        when {
            res.code in 200..299 -> {
                val o = JSONObject(res.body)
                Result.success(
                    CwInfo(
                        serial = o.optString("serial"),
                        companyName = o.optString("companyName"),
                        companyIdentifier = o.optString("companyIdentifier"),
                        configurationName = o.optString("configurationName"),
                        configurationStatus = o.optString("configurationStatus"),
                        territoryName = o.optString("territoryName"),
                        active = o.optBoolean("configurationActive", false),
                    )
                )
            }
            // 404 is returned as a success holding null, so callers can tell an unmapped serial
            // apart from a failed request.
            res.code == 404 -> Result.success(null) // seriale non mappato in CW
            else -> Result.failure(Exception("HTTP ${res.code}"))
        }
    } catch (e: Exception) {
        Result.failure(Exception("Impossibile contattare il server: ${e.message}"))
    }

    /** Segnala la checklist completata, risolta o no. */
    suspend fun reportChecklistDone(token: String, serial: String, errorCode: String, resolved: Boolean): Result<Unit> = try {
        // resolved tells whether the checklist solved the problem; serial and errorCode identify
        // the machine and the error.
        val body = JSONObject().put("serial", serial).put("errorCode", errorCode).put("resolved", resolved).toString()
        val res = HttpClient.postJson("$baseUrl/api/checklist/completed", body, mapOf("Authorization" to "Bearer $token"))
        if (res.code in 200..299) Result.success(Unit) else Result.failure(Exception("HTTP ${res.code}"))
    } catch (e: Exception) {
        Result.failure(Exception("Impossibile contattare il server: ${e.message}"))
    }

    /** Segnala un abbinamento CW errato per il seriale. */
    suspend fun reportCwMismatch(token: String, serial: String, message: String = ""): Result<Unit> = try {
        // message defaults to empty and is still sent.
        val body = JSONObject().put("serial", serial).put("message", message).toString()
        val res = HttpClient.postJson("$baseUrl/api/connectwise/report-mismatch", body, mapOf("Authorization" to "Bearer $token"))
        if (res.code in 200..299) Result.success(Unit) else Result.failure(Exception("HTTP ${res.code}"))
    } catch (e: Exception) {
        Result.failure(Exception("Impossibile contattare il server: ${e.message}"))
    }

    /** Risultato della chiamata entrante: true = risposta, false = rifiutata. */
    suspend fun reportCallResult(token: String, id: Int, answered: Boolean): Result<Unit> =
        postAction("$baseUrl/api/requests/$id/" + if (answered) "answer" else "reject", token)

    /**
     * Shared by take, close and call answer/reject. It posts an empty body and keeps only success
     * or the status code.
     */
    private suspend fun postAction(url: String, token: String): Result<Unit> = try {
        val res = HttpClient.postJson(url, "", mapOf("Authorization" to "Bearer $token"))
        if (res.code in 200..299) Result.success(Unit) else Result.failure(Exception("HTTP ${res.code}"))
    } catch (e: Exception) {
        Result.failure(Exception("Impossibile contattare il server: ${e.message}"))
    }

    /**
     * Used by getRequest. 404 gets its own not-found message, and a 2xx body goes through
     * parseReq.
     */
    private suspend fun getFrom(url: String, token: String): Result<RequestStatus> = try {
        val res = HttpClient.get(url, mapOf("Authorization" to "Bearer $token"))
        when {
            res.code in 200..299 -> Result.success(parseReq(JSONObject(res.body)))
            res.code == 404 -> Result.failure(Exception("Richiesta non trovata"))
            else -> Result.failure(Exception("Errore server (HTTP ${res.code})"))
        }
    } catch (e: Exception) {
        Result.failure(Exception("Impossibile contattare il server: ${e.message}"))
    }

    /**
     * This is form-style encoding, so a space becomes "+".
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    /** Rende assoluto un URL media relativo del server; vuoti e URL http restano invariati. */
    private fun absUrl(u: String): String = when {
        // A blank value stays blank, so callers can still tell that there is no media or avatar.
        u.isBlank() -> u
        u.startsWith("http") -> u
        else -> baseUrl.trimEnd('/') + (if (u.startsWith("/")) u else "/$u")
    }

    /** Step checklist: stringa semplice oppure {text, media:[{type,url},…]}. Compat: photo/video. */
    private fun parseStep(el: Any?): ChecklistStep {
        // A plain string step becomes text with no media, and a null element gives empty text.
        if (el !is JSONObject) return ChecklistStep(el?.toString() ?: "")
        // text falls back to "label", then to an empty string.
        val text = el.optString("text", el.optString("label", ""))
        val media = mutableListOf<StepMedia>()
        // When "media" is present, even as an empty array, the older photo and video keys are
        // ignored.
        val arr = el.optJSONArray("media")
        if (arr != null) {
            for (j in 0 until arr.length()) {
                // Entries that are not objects are skipped, as are entries whose url is blank.
                val o = arr.optJSONObject(j) ?: continue
                val url = o.optString("url")
                if (url.isBlank()) continue
                // A missing or blank type becomes "image", and the url is made absolute.
                media.add(StepMedia(o.optString("type", "image").ifBlank { "image" }, absUrl(url)))
            }
        } else {
            // In the older form a step gets at most one image and then one video, in that order.
            val p = el.optString("photo"); if (p.isNotBlank()) media.add(StepMedia("image", absUrl(p)))
            val v = el.optString("video");  if (v.isNotBlank()) media.add(StepMedia("video", absUrl(v)))
        }
        return ChecklistStep(text, media)
    }

    /**
     * Only "id" is required: getInt throws without it, and the callers' catch turns that into a
     * failure. Missing numbers become 0, missing strings become empty, and priority becomes
     * "normal". onHold is true when the flag is set or when a nested "hold" object has active set
     * to true.
     */
    private fun parseReq(o: JSONObject): RequestStatus = RequestStatus(
        id = o.getInt("id"),
        requestNumber = o.optString("requestNumber"),
        serial = o.optString("serial"),
        errorCode = o.optString("errorCode"),
        status = o.optString("status"),
        position = o.optInt("position", 0),
        technicianName = o.optString("technicianName"),
        callId = o.optInt("callId", 0),
        email = o.optString("email"),
        phone = o.optString("phone"),
        available = o.optBoolean("available", false),
        callResult = o.optString("callResult"),
        createdAt = o.optString("createdAt"),
        technicianId = o.optInt("technicianId"),
        description = o.optString("description"),
        onHold = o.optBoolean("onHold", false) || (o.optJSONObject("hold")?.optBoolean("active") == true),
        cwTicketId = o.optInt("cwTicketId"),
        priority = o.optString("priority", "normal"),
        originalRequestId = o.optInt("originalRequestId"),
    )
}
