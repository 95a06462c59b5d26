/*
 * Stand-in for the TorroNex backend server: the HTTPS JSON API the app's repositories
 * (com.torronex.app.data.*) call, its ConnectWise bridge, its upload store and the updater's
 * download. It runs in-process on localhost and answers from in-memory state computed from what
 * the app sends; nothing is canned.
 *
 * Transport: com.sun.net.httpserver.HttpsServer on localhost with the self-signed certificate for
 * `localhost` that tools/stub-cert.sh makes at build time (pom execution stub-server-cert):
 * key store = system property `stub.keystore` (default target/stub-server/localhost.p12, password
 * `stub.storepass`, default changeit). The app's JVM trusts it through javax.net.ssl.trustStore
 * (target/stub-server/truststore.p12). Port: start(port), default system property `stub.port`,
 * 0 = a free port. origin = "https://localhost:PORT", the address to save in Settings.
 *
 * Seed data
 * - Staff logins (username / password → role, userId):
 *     marco / marco123 → technician 1 "Marco Rossi" (ConnectWise member mrossi)
 *     giulia / giulia123 → technician 2 "Giulia Bianchi" (ConnectWise member gbianchi)
 *     admin / admin123 → admin 3 "Anna Verdi" (not mapped in ConnectWise)
 *   Each login starts at sessionVersion 1; logout revokes all the user's tokens and bumps it.
 * - Machines (serial, model, label; QR payload = QrPayload's JSON form; the bare serial typed by
 *   hand is accepted too):
 *     70277770 TX-500 "Bar Centrale"     {"shopId":"SHOP-01","machineId":"70277770"}  ConnectWise: Bar Centrale Srl
 *     70277771 TX-300 "Caffè Roma"       {"shopId":"SHOP-02","machineId":"70277771"}  ConnectWise: Caffè Roma Snc
 *     70277772 TX-500 "Pasticceria Luna" {"shopId":"SHOP-03","machineId":"70277772"}  not in ConnectWise (info 404)
 * - Error codes with help content: E05 (steps with an image /media/E05-1.png and a video
 *   /media/E05.mp4), E12 (image /media/E12-1.png), E21 (text only). The images are PNGs made in code.
 * - Requests: #1 TX-00001 70277770 E05 OPEN high priority, 30 h old; #2 TX-00002 70277770 E12 CLOSED
 *   by Marco 4 days ago with a finalized report (ticket 5004); #3 TX-00003 70277771 E21 TAKEN by
 *   Giulia, on hold (parts).
 * - ConnectWise tickets: 5001 (70277770, assigned to Marco, a note, 30 min time, attachment
 *   att-1 schema-caldaia.png), 5002 (pool; serial only in the summary), 5003 (pool; no serial),
 *   5004 (closed, 70277770).
 * - Chat: one unread message from Giulia to Marco.
 * - App versions: stable 0.36.0, beta 0.38.0-beta; GET /app?channel= serves a small APK.
 *
 * Calls: a request has at most one live call; its callId is the request id. video-token answers
 * {url, room, token, identity, mode, callId} with url = livekitUrl, room = "request-<id>",
 * identity = the staff username or "customer", token = "<room>|<identity>".
 * Pushes the real server would send through FCM are recorded in [BackendStandIn.pushes]:
 * a call start → to the customer device of the request (event "call": callId, requestId, url, room,
 * token, caller, mode, callbackToken, serial); chat and transfer events → to the recipient's staff
 * devices (event "chat"/"transfer": recipient, version, origin, installation, title, body), the keys
 * PushMessagingService reads.
 */
package com.torronex.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class BackendStandIn(
    private val keystore: String = System.getProperty("stub.keystore", "target/stub-server/localhost.p12"),
    private val storePassword: String = System.getProperty("stub.storepass", "changeit"),
    /** The LiveKit stand-in's address handed out by video-token. */
    val livekitUrl: String = System.getProperty("stub.livekit.url", "ws://localhost:7880"),
    val stableVersion: String = "0.36.0",
    val betaVersion: String = "0.38.0-beta",
) {
    data class MismatchReport(val serial: String, val message: String, val reportedBy: String, val at: String)
    data class ChecklistReport(val serial: String, val errorCode: String, val resolved: Boolean, val at: String)
    data class CallResult(val requestId: Int, val result: String)
    data class Push(val fcmToken: String, val data: Map<String, String>)
    data class CustomerDevice(
        val serial: String, val fcmToken: String, val platform: String, val appVersion: String, val sessionToken: String,
    )
    data class StaffDevice(val userId: Int, val fcmToken: String, val installationId: String, val serverOrigin: String)

    private val lock = Any()
    private val st = StandInState()
    private var server: HttpsServer? = null
    private var executor: ExecutorService? = null

    val port: Int get() = server?.address?.port ?: error("stand-in not started")
    val origin: String get() = "https://localhost:$port"

    // Observers of what the app reported.
    val mismatchReports: List<MismatchReport> get() = synchronized(lock) { st.mismatchReports.toList() }
    val checklistReports: List<ChecklistReport> get() = synchronized(lock) { st.checklistReports.toList() }
    val callResults: List<CallResult> get() = synchronized(lock) { st.callResults.toList() }
    val pushes: List<Push> get() = synchronized(lock) { st.pushes.toList() }
    val customerDevices: List<CustomerDevice> get() = synchronized(lock) { st.customerDevices.toList() }
    val staffDevices: List<StaffDevice> get() = synchronized(lock) { st.staffDevices.toList() }

    fun start(port: Int = Integer.getInteger("stub.port", 0)): BackendStandIn {
        val file = File(keystore)
        check(file.isFile) { "No key store at ${file.absolutePath}: run tools/stub-cert.sh ${file.parent}" }
        val ks = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, storePassword.toCharArray()) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply {
            init(ks, storePassword.toCharArray())
        }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "backend-stand-in").apply { isDaemon = true } }
        server = HttpsServer.create(InetSocketAddress("localhost", port), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            executor = pool
            createContext("/") { dispatch(it) }
            start()
        }
        executor = pool
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    // ---------------- routing ----------------

    private enum class Access { OPEN, ANY, STAFF, ADMIN }

    private class Reply(val status: Int, val bytes: ByteArray, val type: String)
    private class Fail(val status: Int, val kind: String) : Exception(kind)

    private inner class Ctx(val params: List<String>, val query: Map<String, String>, text: String, val who: Principal?) {
        val body: JSONObject = if (text.isBlank()) JSONObject() else JSONObject(text)
        val id get() = params[0].toInt()
        val me: User get() = (who as? StaffPrincipal)?.user ?: fail(403, "staff_only")
        val machineOf: Machine? get() = (who as? MachinePrincipal)?.machine
        val isAdmin get() = (who as? StaffPrincipal)?.user?.role == "admin"

        /** Whether the caller sees [r]: staff all; a machine token its machine's and those created with it. */
        fun sees(r: Req) = machineOf.let { it == null || it == r.machine || r.customerToken == who!!.token }

        /** The request in the path, if the caller sees it. */
        fun req(): Req {
            val r = st.requests.firstOrNull { it.id == id } ?: fail(404, "request_not_found")
            if (!sees(r)) fail(404, "request_not_found")
            return r
        }

        /** A known machine by serial; a machine token may name any (the customer can change machine). */
        fun machine(serial: String?): Machine = st.machine(serial.orEmpty()) ?: fail(404, "machine_not_found")

        fun ticket(): Ticket = st.tickets.firstOrNull { it.id == id } ?: fail(404, "ticket_not_found")
    }

    private class Route(val method: String, val pattern: Regex, val access: Access, val handle: Ctx.() -> Reply)

    private val routes = mutableListOf<Route>()

    private fun route(method: String, path: String, access: Access = Access.ANY, handle: Ctx.() -> Reply) {
        val rx = Regex("^" + path.replace("{n}", "(\\d+)").replace("{s}", "([^/]+)") + "$")
        routes += Route(method, rx, access, handle)
    }

    private fun dispatch(ex: HttpExchange) {
        val reply = try {
            val path = ex.requestURI.rawPath
            val matching = routes.filter { it.pattern.matches(path) }
            if (matching.isEmpty()) fail(404, "not_found")
            val r = matching.firstOrNull { it.method == ex.requestMethod } ?: fail(405, "method_not_allowed")
            val params = r.pattern.find(path)!!.groupValues.drop(1).map { URLDecoder.decode(it, "UTF-8") }
            val text = ex.requestBody.use { it.readBytes() }.toString(Charsets.UTF_8)
            synchronized(lock) {
                val who = authenticate(ex, r.access)
                r.handle(Ctx(params, query(ex.requestURI.rawQuery), text, who))
            }
        } catch (e: Fail) {
            json(e.status, JSONObject().put("error", e.kind))
        } catch (e: JSONException) {
            json(400, JSONObject().put("error", "bad_request"))
        } catch (e: Exception) {
            json(500, JSONObject().put("error", "internal").put("message", e.toString()))
        }
        ex.responseHeaders.set("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
        ex.responseBody.use { it.write(reply.bytes) }
    }

    private fun authenticate(ex: HttpExchange, access: Access): Principal? {
        if (access == Access.OPEN) return null
        val header = ex.requestHeaders.getFirst("Authorization").orEmpty()
        if (!header.startsWith("Bearer ")) fail(401, "unauthorized")
        val who = st.sessions[header.removePrefix("Bearer ").trim()] ?: fail(401, "unauthorized")
        if (who is StaffPrincipal) who.user.lastSeen = now()
        if (access == Access.STAFF && who !is StaffPrincipal) fail(403, "staff_only")
        if (access == Access.ADMIN && (who as? StaffPrincipal)?.user?.role != "admin") fail(403, "admin_only")
        return who
    }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { part ->
            val k = part.substringBefore('=')
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(part.substringAfter('=', ""), "UTF-8")
        }

    private fun fail(status: Int, kind: String): Nothing = throw Fail(status, kind)
    private fun json(status: Int, body: Any) = Reply(status, body.toString().toByteArray(), "application/json; charset=utf-8")
    private fun ok(body: Any = JSONObject().put("ok", true)) = json(200, body)
    private fun bytes(data: ByteArray, type: String) = Reply(200, data, type)
    private fun array(items: List<JSONObject>) = JSONArray().apply { items.forEach { put(it) } }

    private fun JSONObject.text(key: String) = if (isNull(key)) "" else optString(key).trim()

    private fun decode(b64: String): ByteArray =
        runCatching { Base64.getMimeDecoder().decode(b64) }.getOrElse { fail(400, "invalid_base64") }

    // ---------------- shared actions ----------------

    private fun endCall(r: Req) {
        val c = r.liveCall ?: return
        if (c.status == "ringing" && r.callResult == "ringing") r.callResult = "missed"
        c.status = "closed"
        c.endedAt = now()
        if (r.status == "VIDEO") r.status = "TAKEN"
    }

    private fun close(r: Req) {
        if (r.status == "CLOSED") return
        r.status = "CLOSED"
        r.closedAt = now()
        r.hold?.active = false
        st.transfers.filter { it.request == r && it.status == "pending" }.forEach { it.status = "cancelled" }
    }

    /** The caller's part in the request's call: staff owner/admin by username, the machine as "customer". */
    private fun Ctx.participant(r: Req): String = when (val w = who) {
        is MachinePrincipal -> "customer"
        is StaffPrincipal -> if (w.user.role == "admin" || r.tech == w.user) w.user.username else fail(403, "not_participant")
        null -> fail(401, "unauthorized")
    }

    private fun roomOf(r: Req) = "request-${r.id}"

    private fun workJson(r: Req, forCustomer: Boolean) = JSONObject()
        .put("report", r.report?.let { st.reportJson(it, forCustomer) } ?: JSONObject.NULL)
        .put("hold", r.hold?.let { st.holdJson(it) } ?: JSONObject.NULL)

    private fun dateParam(q: Map<String, String>, key: String): LocalDate? =
        q[key]?.takeIf { it.isNotBlank() }?.let { runCatching { LocalDate.parse(it.trim()) }.getOrElse { fail(400, "invalid_date") } }

    init {
        // ---- auth / devices ----
        route("POST", "/api/auth/login", Access.OPEN) {
            val username = body.text("username")
            val password = body.optString("password")
            if (username.isEmpty() || password.isEmpty()) fail(400, "username_password_required")
            val u = st.users.firstOrNull { it.username == username && it.password == password } ?: fail(401, "invalid_credentials")
            val token = st.newToken("s")
            st.sessions[token] = StaffPrincipal(token, u)
            u.lastSeen = now()
            ok(JSONObject().put("token", token).put("role", u.role).put("userId", u.id).put("username", u.username)
                .put("name", u.name).put("sessionVersion", u.sessionVersion))
        }
        route("POST", "/api/auth/logout") {
            when (val w = who) {
                is StaffPrincipal -> {
                    st.sessions.values.removeAll { it is StaffPrincipal && it.user == w.user }
                    w.user.sessionVersion++
                    w.user.lastSeen = null
                }
                else -> st.sessions.remove(w!!.token)
            }
            ok()
        }
        route("POST", "/api/machine/token", Access.OPEN) {
            val serial = body.text("serial")
            if (serial.isEmpty()) fail(400, "serial_required")
            val m = st.machine(serial)?.takeIf { it.acceptsQr(body.optString("qrToken")) } ?: fail(404, "machine_not_found")
            val token = st.newToken("m")
            st.sessions[token] = MachinePrincipal(token, m)
            ok(JSONObject().put("token", token).put("serial", m.serial).put("model", m.model))
        }
        route("POST", "/api/devices/register") {
            val fcm = body.text("token")
            if (fcm.isEmpty()) fail(400, "token_required")
            val m = machine(body.text("serial"))
            st.customerDevices.removeAll { it.fcmToken == fcm }
            st.customerDevices += CustomerDevice(m.serial, fcm, body.text("platform"), body.text("appVersion"), who!!.token)
            ok()
        }
        route("POST", "/api/staff/devices", Access.STAFF) {
            val fcm = body.text("token")
            val installation = body.text("installationId")
            if (fcm.isEmpty() || installation.isEmpty()) fail(400, "token_installation_required")
            st.staffDevices.removeAll { it.installationId == installation }
            st.staffDevices += StaffDevice(me.id, fcm, installation, body.text("serverOrigin"))
            ok()
        }
        route("DELETE", "/api/staff/devices", Access.STAFF) {
            val installation = body.text("installationId")
            val removed = st.staffDevices.count { it.installationId == installation && it.userId == me.id }
            st.staffDevices.removeAll { it.installationId == installation && it.userId == me.id }
            ok(JSONObject().put("removed", removed))
        }

        // ---- customer ----
        route("GET", "/api/support-content") {
            val m = machine(query["serial"])
            val e = st.errors[query["errorCode"].orEmpty().trim().uppercase()] ?: fail(404, "unknown_error_code")
            ok(JSONObject().put("model", m.model)
                .put("error", JSONObject().put("code", e.code).put("title", e.title).put("description", e.description)
                    .put("severity", e.severity).put("videoPath", e.videoPath).put("live", st.liveSupport()))
                .put("items", JSONArray(e.steps)))
        }
        route("GET", "/media/{s}", Access.OPEN) {
            val name = params[0]
            val image = Regex("([A-Z0-9]+)-(\\d+)\\.png").matchEntire(name)
            val video = Regex("([A-Z0-9]+)\\.mp4").matchEntire(name)
            when {
                image != null && image.groupValues[1] in st.errors ->
                    bytes(png(64, 64, codeColor(image.groupValues[1] + image.groupValues[2])), "image/png")
                video != null && video.groupValues[1] in st.errors -> bytes(placeholderVideo(video.groupValues[1]), "video/mp4")
                else -> fail(404, "not_found")
            }
        }
        route("POST", "/api/requests") {
            val m = machine(body.text("serial"))
            val r = st.newRequest(m, body.text("errorCode"), body.text("description"), body.text("email"),
                body.text("phone"), body.optBoolean("available"), body.text("channel").ifEmpty { "app" })
            r.completedChecks = body.optJSONArray("completedChecks") ?: JSONArray()
            r.cleaningPhotos = body.optJSONArray("cleaningPhotos") ?: JSONArray()
            r.deviceToken = body.text("deviceToken")
            r.customerToken = (who as? MachinePrincipal)?.token.orEmpty()
            json(201, JSONObject().put("id", r.id).put("requestNumber", r.number).put("position", st.position(r)))
        }
        route("POST", "/api/upload") {
            val name = body.text("filename").replace(Regex("[^A-Za-z0-9._-]"), "_")
            val data = body.optString("dataBase64")
            if (name.isEmpty() || data.isBlank()) fail(400, "filename_data_required")
            val type = uploadType(name) ?: fail(415, "unsupported_type")
            if (data.length / 4L * 3 > MAX_UPLOAD + 3) fail(413, "too_large")
            val content = decode(data)
            if (content.isEmpty()) fail(400, "empty_file")
            if (content.size > MAX_UPLOAD) fail(413, "too_large")
            val id = st.newUpload(name, type, content)
            ok(JSONObject().put("url", "$origin/uploads/$id/$name").put("size", content.size))
        }
        route("GET", "/uploads/{n}/{s}", Access.OPEN) {
            val u = st.uploads[id]?.takeIf { it.filename == params[1] } ?: fail(404, "not_found")
            bytes(u.bytes, u.type)
        }
        route("GET", "/api/connectwise/info") {
            val m = machine(query["serial"])
            val c = m.cw ?: fail(404, "not_mapped")
            ok(JSONObject().put("serial", m.serial).put("companyName", c.name).put("companyIdentifier", c.identifier)
                .put("configurationName", c.configurationName).put("configurationStatus", c.configurationStatus)
                .put("territoryName", c.territory).put("configurationActive", c.configurationActive))
        }
        route("POST", "/api/checklist/completed") {
            val m = machine(body.text("serial"))
            st.checklistReports += ChecklistReport(m.serial, body.text("errorCode"), body.optBoolean("resolved"), now().toString())
            ok()
        }
        route("POST", "/api/connectwise/report-mismatch") {
            val m = machine(body.text("serial"))
            val by = (who as? StaffPrincipal)?.user?.username ?: "customer"
            st.mismatchReports += MismatchReport(m.serial, body.text("message"), by, now().toString())
            ok()
        }
        route("GET", "/api/requests/history") {
            machineOf ?: fail(403, "machine_only")
            ok(array(st.requests.filter { sees(it) }.sortedByDescending { it.createdAt }.map { st.reqJson(it) }))
        }

        // ---- requests (staff) ----
        route("GET", "/api/requests/board", Access.STAFF) {
            ok(array(st.requests.filter { it.status != "CLOSED" }.sortedWith(st.boardOrder).map { st.reqJson(it) }))
        }
        route("GET", "/api/requests/closed", Access.STAFF) {
            val from = dateParam(query, "from")
            val to = dateParam(query, "to")
            val zone = ZoneId.systemDefault()
            ok(array(st.requests.filter { r ->
                val day = r.closedAt?.atZone(zone)?.toLocalDate()
                r.status == "CLOSED" && day != null && (from == null || !day.isBefore(from)) && (to == null || !day.isAfter(to))
            }.sortedByDescending { it.closedAt }.map { st.reqJson(it) }))
        }
        route("GET", "/api/requests/{n}") { ok(st.reqJson(req())) }
        route("POST", "/api/requests/{n}/take", Access.STAFF) {
            val r = req()
            if (r.status == "CLOSED") fail(409, "request_closed")
            if (r.onHold) fail(409, "request_on_hold")
            if (r.status != "OPEN" && r.tech != me) fail(409, "already_taken")
            if (r.status == "OPEN") r.status = "TAKEN"
            r.tech = me
            ok(st.reqJson(r))
        }
        route("POST", "/api/requests/{n}/close", Access.STAFF) {
            val r = req()
            if (r.liveCall != null) fail(409, "end_call_first")
            close(r)
            ok(st.reqJson(r))
        }
        for (mode in listOf("video", "audio")) route("POST", "/api/requests/{n}/$mode", Access.STAFF) {
            val r = req()
            if (r.status == "CLOSED") fail(409, "request_closed")
            if (r.onHold) fail(409, "request_on_hold")
            if (r.tech != null && r.tech != me && !isAdmin) fail(403, "not_owner")
            endCall(r)
            if (r.tech == null) r.tech = me
            r.call = Call(mode, me.id, now())
            r.status = "VIDEO"
            r.callResult = "ringing"
            val room = roomOf(r)
            val targets = r.deviceToken.takeIf { it.isNotEmpty() }?.let { listOf(it to r.customerToken) }
                ?: st.customerDevices.filter { it.serial == r.machine.serial }.map { it.fcmToken to it.sessionToken }
            targets.forEach { (fcm, session) ->
                st.pushes += Push(fcm, mapOf(
                    "event" to "call", "callId" to r.id.toString(), "requestId" to r.id.toString(), "url" to livekitUrl,
                    "room" to room, "token" to "$room|customer", "caller" to me.name, "mode" to mode,
                    "callbackToken" to session.ifEmpty { r.customerToken }, "serial" to r.machine.serial,
                ))
            }
            ok(JSONObject().put("callId", r.id).put("mode", mode).put("room", room))
        }
        for (result in listOf("answer", "reject")) route("POST", "/api/requests/{n}/$result") {
            val r = req()
            val c = r.liveCall ?: fail(409, "no_call")
            if (result == "answer") {
                r.callResult = "answered"
                if (c.status == "ringing") c.status = "active"
            } else {
                r.callResult = "rejected"
                c.status = "closed"
                c.endedAt = now()
                r.status = "TAKEN"
            }
            st.callResults += CallResult(r.id, r.callResult)
            ok(st.reqJson(r))
        }
        route("GET", "/api/technicians", Access.STAFF) { ok(array(st.technicians.map { st.techJson(it) })) }
        route("POST", "/api/me/presence", Access.STAFF) {
            if (body.has("available")) me.availableManual = body.getBoolean("available")
            ok(st.techJson(me))
        }
        route("POST", "/api/me/avatar", Access.STAFF) {
            if (!body.has("avatarUrl")) fail(400, "avatar_url_required")
            me.avatarUrl = body.text("avatarUrl")
            ok(st.techJson(me))
        }

        // ---- transfers ----
        route("POST", "/api/requests/{n}/transfer", Access.STAFF) {
            val r = req()
            val to = st.user(body.getInt("toTechId"))?.takeIf { it.role == "technician" } ?: fail(404, "technician_not_found")
            if (to == me) fail(400, "same_technician")
            if (r.status == "CLOSED") fail(409, "request_closed")
            st.expireTransfers()
            if (st.transfers.any { it.request == r && it.status == "pending" }) fail(409, "transfer_pending")
            // An admin, or a request nobody owns yet, moves at once; an owner proposes and the recipient answers.
            val direct = isAdmin || r.tech == null
            if (!direct && r.tech != me) fail(403, "not_owner")
            val t = if (direct) {
                r.tech = to
                if (r.status == "OPEN") r.status = "TAKEN"
                st.newTransfer(r, me, to, "accepted", now())
            } else {
                st.newTransfer(r, me, to, "pending", now().plus(TRANSFER_TTL))
            }
            st.pushToStaff(to, "transfer", "Transfer ${r.number}", "${me.name} → ${to.name}",
                mapOf("transferId" to t.id.toString(), "requestId" to r.id.toString()))
            ok(st.transferJson(t))
        }
        route("GET", "/api/request-transfers", Access.STAFF) {
            st.expireTransfers()
            ok(array(st.transfers.filter { isAdmin || it.from == me || it.to == me }.sortedByDescending { it.id }
                .map { st.transferJson(it) }))
        }
        for (action in listOf("accept", "decline", "cancel")) route("POST", "/api/requests/{n}/transfer-$action", Access.STAFF) {
            val r = req()
            val t = st.transfers.firstOrNull { it.id == body.getInt("transferId") && it.request == r }
                ?: fail(404, "transfer_not_found")
            st.expireTransfers()
            if (t.status != "pending") fail(409, "transfer_not_pending")
            if (action == "cancel" && t.from != me) fail(403, "not_sender")
            if (action != "cancel" && t.to != me) fail(403, "not_recipient")
            if (action == "accept") {
                if (r.status == "CLOSED") fail(409, "request_closed")
                r.tech = t.to
                if (r.status == "OPEN") r.status = "TAKEN"
            }
            t.status = when (action) { "accept" -> "accepted"; "decline" -> "declined"; else -> "cancelled" }
            val other = if (me == t.from) t.to else t.from
            st.pushToStaff(other, "transfer", "Transfer ${r.number}", "${t.status}: ${me.name}",
                mapOf("transferId" to t.id.toString(), "requestId" to r.id.toString()))
            ok(st.transferJson(t))
        }

        // ---- ConnectWise ----
        route("GET", "/api/connectwise/my-tickets", Access.STAFF) {
            val mapped = me.cwMember != null
            val open = st.tickets.filter { !it.closed && mapped }
            ok(JSONObject().put("mapped", mapped).put("bridgeOk", true)
                .put("assigned", array(open.filter { it.owner == me }.map { st.ticketJson(it) }))
                .put("pool", array(open.filter { it.owner == null }.map { st.ticketJson(it) })))
        }
        route("POST", "/api/connectwise/tickets/{n}/assign", Access.STAFF) {
            val t = ticket()
            if (me.cwMember == null) fail(403, "not_mapped")
            if (t.closed) fail(409, "ticket_closed")
            if (t.owner != null && t.owner != me) fail(409, "already_assigned")
            t.owner = me
            ok(st.ticketJson(t))
        }
        route("POST", "/api/connectwise/tickets/{n}/contact", Access.STAFF) {
            val t = ticket()
            val serial = body.text("serial")
            if (serial.isEmpty()) fail(400, "serial_required")
            val m = st.machine(serial) ?: fail(404, "machine_not_found")
            val r = st.requests.firstOrNull { it.cwTicketId == t.id && it.status != "CLOSED" }
                ?: st.newRequest(m, "", body.text("summary").ifEmpty { t.summary }, "", "", true, "connectwise").apply {
                    cwTicketId = t.id
                    tech = me
                    status = "TAKEN"
                }
            ok(st.reqJson(r))
        }
        route("POST", "/api/connectwise/tickets/{n}/close", Access.STAFF) {
            val t = ticket()
            if (t.owner != me && !isAdmin) fail(403, "not_owner")
            t.closed = true
            ok(st.ticketJson(t))
        }
        route("POST", "/api/connectwise/tickets/{n}/notes", Access.STAFF) {
            val t = ticket()
            val text = body.text("text")
            if (text.isEmpty()) fail(400, "text_required")
            t.notes += CwNote(text, me.name, me.cwMember ?: me.username, now())
            json(201, JSONObject().put("ok", true).put("count", t.notes.size))
        }
        route("GET", "/api/connectwise/tickets/{n}/notes", Access.STAFF) {
            ok(array(ticket().notes.map {
                JSONObject().put("text", it.text).put("member", JSONObject().put("name", it.memberName))
                    .put("createdBy", it.createdBy).put("dateCreated", it.at.toString())
            }))
        }
        route("POST", "/api/connectwise/tickets/{n}/time-entries", Access.STAFF) {
            val t = ticket()
            val minutes = body.optInt("minutes")
            if (minutes <= 0) fail(400, "minutes_required")
            t.times += CwTime(minutes, body.text("notes"), me.name, now().minus(Duration.ofMinutes(minutes.toLong())),
                body.text("activityType"), body.text("billableStatus"))
            json(201, JSONObject().put("ok", true).put("count", t.times.size))
        }
        route("GET", "/api/connectwise/tickets/{n}/time-entries", Access.STAFF) {
            ok(array(ticket().times.map {
                JSONObject().put("actualHours", Math.round(it.minutes / 60.0 * 100) / 100.0).put("notes", it.notes)
                    .put("member", JSONObject().put("name", it.memberName)).put("timeStart", it.start.toString())
                    .put("activityType", it.activityType).put("billableStatus", it.billableStatus)
            }))
        }
        route("GET", "/api/connectwise/activity", Access.STAFF) {
            val m = machine(query["serial"])
            val rows = st.tickets.filter { it.serial == m.serial }.flatMap { t ->
                val number = st.requests.firstOrNull { it.cwTicketId == t.id }?.number.orEmpty()
                fun row(notes: String, at: Instant) = JSONObject().put("ticketId", t.id).put("requestNumber", number)
                    .put("notes", notes).put("createdAt", at.toString()) to at
                listOf(row(t.summary, t.createdAt)) + t.notes.map { row(it.text, it.at) } + t.times.map { row(it.notes, it.start) }
            }.sortedByDescending { it.second }.map { it.first }
            ok(JSONObject().put("serial", m.serial).put("activity", array(rows)))
        }
        route("GET", "/api/connectwise/contract", Access.STAFF) {
            val m = machine(query["serial"])
            val c = m.cw ?: fail(404, "not_mapped")
            ok(JSONObject()
                .put("company", JSONObject().put("companyName", c.name).put("companyIdentifier", c.identifier)
                    .put("territoryName", c.territory))
                .put("agreements", array(c.agreements.map {
                    JSONObject().put("name", it.name).put("agreementStatus", it.status).put("startDate", it.start)
                        .put("endDate", it.end)
                })))
        }
        route("GET", "/api/connectwise/tickets/{n}/attachments", Access.STAFF) {
            ok(JSONObject().put("items", array(ticket().attachments.map { st.attachmentJson(it) })))
        }
        route("POST", "/api/connectwise/tickets/{n}/attachments", Access.STAFF) {
            val t = ticket()
            val name = body.text("filename")
            val visibility = body.text("visibility")
            if (name.isEmpty()) fail(400, "filename_required")
            if (visibility !in setOf("internal", "public")) fail(400, "visibility_invalid")
            val content = decode(body.optString("dataBase64"))
            if (content.isEmpty()) fail(400, "empty_file")
            if (content.size > MAX_ATTACHMENT) fail(413, "too_large")
            val a = CwAttachmentRec(st.newAttachmentId(), name, body.text("mimeType").ifEmpty { "application/octet-stream" },
                content, visibility, "staged", now())
            t.attachments += a
            json(201, st.attachmentJson(a))
        }
        route("GET", "/api/connectwise/tickets/{n}/attachments/{s}/download", Access.STAFF) {
            val a = ticket().attachments.firstOrNull { it.id == params[1] } ?: fail(404, "attachment_not_found")
            bytes(a.bytes, a.mimeType)
        }

        // ---- work orders ----
        route("GET", "/api/requests/{n}/work") { ok(workJson(req(), machineOf != null)) }
        route("PUT", "/api/requests/{n}/work", Access.STAFF) {
            val r = req()
            val p = r.report ?: Report().also { r.report = it }
            if (p.finalizedAt != null) fail(409, "report_finalized")
            p.cause = body.text("cause")
            p.workDone = body.text("workDone")
            p.outcome = body.text("outcome")
            p.customerInstructions = body.text("customerInstructions")
            p.internalNotes = body.text("internalNotes")
            p.technicianName = (r.tech ?: me).name
            ok(workJson(r, false))
        }
        route("POST", "/api/requests/{n}/work/complete", Access.STAFF) {
            val r = req()
            if (r.onHold) fail(409, "request_on_hold")
            if (r.liveCall != null) fail(409, "end_call_first")
            val cause = body.text("cause")
            val workDone = body.text("workDone")
            val outcome = body.text("outcome")
            if (cause.isEmpty() || workDone.isEmpty() || outcome !in OUTCOMES) fail(400, "cause_work_done_outcome_required")
            val p = r.report ?: Report().also { r.report = it }
            if (p.finalizedAt != null) fail(409, "report_finalized")
            p.cause = cause
            p.workDone = workDone
            p.outcome = outcome
            p.customerInstructions = body.text("customerInstructions")
            p.internalNotes = body.text("internalNotes")
            p.technicianName = (r.tech ?: me).name
            p.finalizedAt = now()
            close(r)
            ok(workJson(r, false))
        }
        route("POST", "/api/requests/{n}/work/feedback") {
            val r = req()
            val p = r.report?.takeIf { it.finalizedAt != null } ?: fail(409, "report_not_final")
            val confirmed = body.optBoolean("confirmed")
            val comment = body.text("comment")
            if (!confirmed && comment.isEmpty()) fail(400, "feedback_comment_required")
            p.feedback = Feedback(confirmed, comment, now())
            ok(workJson(r, machineOf != null))
        }
        route("POST", "/api/requests/{n}/work/review", Access.ADMIN) {
            val r = req()
            val p = r.report?.takeIf { it.finalizedAt != null } ?: fail(409, "report_not_final")
            val approved = body.optBoolean("approved")
            val note = body.text("note")
            if (!approved && note.isEmpty()) fail(400, "review_note_required")
            p.review = Review(approved, note, me.name, now())
            // A revision sends the report back to the technician for editing.
            if (!approved) p.finalizedAt = null
            ok(workJson(r, false))
        }
        route("POST", "/api/requests/{n}/work/hold", Access.STAFF) {
            val r = req()
            if (r.status == "CLOSED") fail(409, "request_closed")
            if (r.liveCall != null) fail(409, "end_call_first")
            val reason = body.text("reason")
            if (reason !in HOLD_REASONS) fail(400, "hold_reason_invalid")
            val resumeAt = body.text("resumeAt")
            val zoned = runCatching { OffsetDateTime.parse(resumeAt).toInstant() }
                .recoverCatching { ZonedDateTime.parse(resumeAt).toInstant() }.getOrNull()
            if (zoned == null) fail(400, "resume_at_timezone_required")
            r.hold = Hold(reason, resumeAt, body.text("note"), true, now())
            ok(workJson(r, false))
        }
        route("POST", "/api/requests/{n}/work/resume", Access.STAFF) {
            val r = req()
            val h = r.hold?.takeIf { it.active } ?: fail(409, "not_on_hold")
            h.active = false
            ok(workJson(r, false))
        }
        route("GET", "/api/staff/machines", Access.STAFF) {
            ok(array(st.machines.map {
                JSONObject().put("id", it.id).put("serial", it.serial).put("model", it.model)
                    .put("label", "${it.label} · ${it.model}")
            }))
        }
        route("POST", "/api/staff/requests", Access.STAFF) {
            val m = st.machine(body.text("serial")) ?: fail(404, "machine_not_found")
            val r = st.newRequest(m, body.text("errorCode"), body.text("description"), body.text("contactEmail"),
                body.text("contactPhone"), body.optBoolean("available"), body.text("channel").ifEmpty { "operator" })
            json(201, JSONObject().put("id", r.id).put("requestNumber", r.number))
        }

        // ---- operations ----
        route("POST", "/api/requests/{n}/reopen", Access.STAFF) {
            val r = req()
            if (body.text("reason").length < 3) fail(400, "reason_required")
            if (r.status != "CLOSED") fail(409, "request_not_closed")
            val existing = st.requests.firstOrNull { it.originalRequestId == r.id && it.status != "CLOSED" }
            val n = existing ?: st.newRequest(r.machine, r.errorCode, r.description, r.email, r.phone, r.available,
                r.channel).apply {
                originalRequestId = r.id
                priority = r.priority
                deviceToken = r.deviceToken
                customerToken = r.customerToken
            }
            json(if (existing != null) 200 else 201, JSONObject().put("id", n.id).put("requestNumber", n.number)
                .put("originalRequestId", r.id).put("reused", existing != null))
        }
        route("GET", "/api/requests/{n}/guest-link", Access.STAFF) {
            val g = req().guest
            ok(JSONObject().put("active", g?.active(now()) == true).put("expiresAt", g?.expiresAt?.toString() ?: ""))
        }
        route("POST", "/api/requests/{n}/guest-link", Access.STAFF) {
            val r = req()
            val ttl = body.optInt("ttlMinutes", 60)
            if (ttl !in 1..1440) fail(400, "ttl_invalid")
            if (r.status == "CLOSED") fail(409, "request_closed")
            val g = GuestRec(st.newToken("g"), now().plus(Duration.ofMinutes(ttl.toLong())))
            r.guest = g
            ok(JSONObject().put("urlPath", "/guest#token=${g.token}").put("expiresAt", g.expiresAt.toString()).put("active", true))
        }
        route("DELETE", "/api/requests/{n}/guest-link", Access.STAFF) {
            val r = req()
            r.guest?.revoked = true
            ok(JSONObject().put("active", false))
        }
        route("GET", "/api/admin/supervisor", Access.ADMIN) {
            val t = now()
            val status = query["status"].orEmpty().ifBlank { "active" }.lowercase()
            val tech = query["technicianId"]?.toIntOrNull()
            val minAge = query["minAgeHours"]?.toLongOrNull()
            val filtered = st.requests.filter { r ->
                when (status) {
                    "active" -> r.status != "CLOSED"
                    "closed" -> r.status == "CLOSED"
                    "all" -> true
                    else -> r.status.equals(status, true)
                } &&
                    (query["serial"].isNullOrBlank() || r.machine.serial.contains(query["serial"].orEmpty().trim(), true)) &&
                    (tech == null || r.tech?.id == tech) &&
                    (query["priority"].isNullOrBlank() || r.priority == query["priority"]) &&
                    (query["holdReason"].isNullOrBlank() || (r.onHold && r.hold?.reason == query["holdReason"])) &&
                    (minAge == null || !r.createdAt.isAfter(t.minus(Duration.ofHours(minAge))))
            }.sortedWith(st.boardOrder)
            val limit = query["limit"]?.toIntOrNull()?.coerceIn(1, 500) ?: 200
            ok(JSONObject()
                .put("items", array(filtered.take(limit).map { st.reqJson(it).put("customerName", it.machine.label) }))
                .put("technicians", array(st.technicians.map {
                    JSONObject().put("id", it.id).put("name", it.name).put("activeCount", st.activeCount(it))
                }))
                .put("summary", JSONObject().put("open", filtered.count { it.status == "OPEN" })
                    .put("taken", filtered.count { it.status == "TAKEN" }).put("video", filtered.count { it.status == "VIDEO" })
                    .put("onHold", filtered.count { it.onHold }))
                .put("truncated", filtered.size > limit))
        }
        route("POST", "/api/admin/requests/{n}/priority", Access.ADMIN) {
            val r = req()
            val priority = body.text("priority")
            if (priority !in PRIORITIES) fail(400, "priority_invalid")
            r.priority = priority
            r.priorityNote = body.text("note")
            ok(st.reqJson(r))
        }

        // ---- technician chat ----
        route("GET", "/api/technician-chat", Access.STAFF) {
            val peer = query["peerId"]?.let { p -> p.toIntOrNull()?.let { st.user(it) } ?: fail(404, "peer_not_found") }
            ok(array(st.messages.filter {
                if (peer == null) it.from == me || it.to == me
                else (it.from == me && it.to == peer) || (it.from == peer && it.to == me)
            }.sortedBy { it.id }.map { st.msgJson(it) }))
        }
        route("GET", "/api/technician-chat/state", Access.STAFF) {
            val mine = st.messages.filter { it.from == me || it.to == me }
            val peers = mine.map { if (it.from == me) it.to else it.from }.distinct()
            val conversations = peers.map { peer ->
                val talk = mine.filter { it.from == peer || it.to == peer }
                val received = talk.filter { it.from == peer }
                JSONObject().put("peerId", peer.id).put("peerName", peer.name)
                    .put("unreadCount", received.count { it.readAt == null })
                    .put("lastMessageId", talk.maxOf { it.id }).put("lastReceivedId", received.maxOfOrNull { it.id } ?: 0L)
            }.sortedByDescending { it.getLong("lastMessageId") }
            ok(JSONObject().put("totalUnread", mine.count { it.to == me && it.readAt == null })
                .put("conversations", array(conversations)))
        }
        route("POST", "/api/technician-chat/read", Access.STAFF) {
            val peer = st.user(body.getInt("peerId")) ?: fail(404, "peer_not_found")
            val through = body.getLong("throughMessageId")
            val t = now()
            st.messages.filter { it.from == peer && it.to == me && it.id <= through && it.readAt == null }.forEach { it.readAt = t }
            ok(JSONObject().put("ok", true)
                .put("unread", st.messages.count { it.from == peer && it.to == me && it.readAt == null }))
        }
        route("POST", "/api/technician-chat", Access.STAFF) {
            val to = st.user(body.getInt("toTechId")) ?: fail(404, "peer_not_found")
            val text = body.optString("text")
            if (to == me) fail(400, "same_user")
            if (text.isBlank()) fail(400, "text_required")
            if (text.toByteArray(Charsets.UTF_8).size > 4096) fail(400, "text_too_long")
            val m = st.newMessage(me, to, text)
            st.pushToStaff(to, "chat", me.name, text.take(120), mapOf("peerId" to me.id.toString(), "messageId" to m.id.toString()))
            json(201, st.msgJson(m))
        }

        // ---- support calls (callId = request id) ----
        route("POST", "/api/support-calls") {
            val m = st.machine(body.text("machineId"))?.takeIf { it.shopId == body.text("shopId") } ?: fail(400, "invalid_qr")
            val r = st.newRequest(m, "", body.text("description"), "", "", true, "call")
            r.customerToken = (who as? MachinePrincipal)?.token.orEmpty()
            json(201, st.supportCallJson(r))
        }
        route("GET", "/api/support-calls") {
            ok(array(st.requests.filter { it.status != "CLOSED" && sees(it) }.sortedWith(st.boardOrder)
                .map { st.supportCallJson(it) }))
        }
        route("POST", "/api/support-calls/{n}/accept", Access.STAFF) {
            val r = req()
            if (r.status != "OPEN") fail(409, "already_accepted")
            if (r.onHold) fail(409, "request_on_hold")
            r.status = "TAKEN"
            r.tech = me
            ok(st.supportCallJson(r))
        }
        route("POST", "/api/support-calls/{n}/video-token") {
            val r = req()
            val identity = participant(r)
            val c = r.liveCall ?: fail(409, "call_not_active")
            val room = roomOf(r)
            ok(JSONObject().put("url", livekitUrl).put("room", room).put("token", "$room|$identity")
                .put("identity", identity).put("mode", c.mode).put("callId", r.id))
        }
        route("POST", "/api/support-calls/{n}/heartbeat") {
            val r = req()
            val identity = participant(r)
            val c = r.call ?: fail(404, "call_not_found")
            if (c.live) {
                c.seen[identity] = now()
                // The customer being connected means the call was picked up.
                if (identity == "customer" && c.status == "ringing") c.status = "active"
            }
            ok(JSONObject().put("status", c.status))
        }
        route("GET", "/api/support-calls/{n}/status") {
            val r = req()
            participant(r)
            val c = r.call ?: fail(404, "call_not_found")
            ok(JSONObject().put("status", c.status).put("mode", c.mode).put("callResult", r.callResult).put("requestId", r.id))
        }
        route("POST", "/api/support-calls/{n}/end") {
            val r = req()
            participant(r)
            if (r.call == null) fail(404, "call_not_found")
            endCall(r)
            ok(JSONObject().put("status", "closed"))
        }

        // ---- updates (no auth) ----
        route("GET", "/api/app/version", Access.OPEN) {
            ok(JSONObject().put("stable", JSONObject().put("version", stableVersion).put("url", "/app?channel=stable"))
                .put("beta", JSONObject().put("version", betaVersion).put("url", "/app?channel=beta")))
        }
        route("GET", "/app", Access.OPEN) {
            when (query["channel"] ?: "stable") {
                "stable" -> bytes(apk("stable", stableVersion), "application/vnd.android.package-archive")
                "beta" -> bytes(apk("beta", betaVersion), "application/vnd.android.package-archive")
                else -> fail(404, "unknown_channel")
            }
        }
    }

    private companion object {
        const val MAX_UPLOAD = 30 * 1024 * 1024
        const val MAX_ATTACHMENT = 5 * 1024 * 1024
        val TRANSFER_TTL: Duration = Duration.ofMinutes(15)
        val OUTCOMES = setOf("resolved", "unresolved", "onsite_required")
        val HOLD_REASONS = setOf("customer", "parts", "verification")
        val PRIORITIES = setOf("normal", "high", "urgent")
    }
}
