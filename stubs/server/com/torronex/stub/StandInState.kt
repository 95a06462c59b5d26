/*
 * Keeps the backend's whole state in memory: fixed users, machines and error help are built in
 * init, and seed then adds sample requests, tickets and a message, so machines must be assigned
 * before seed runs. Request, transfer, message, upload and attachment ids come from private
 * counters that start at 1 and only go up, and the new… functions add each new record to its list.
 * Online status, availability, queue position and call status are not stored but worked out again
 * from these lists on every call. The …Json functions turn records into the JSON objects callers
 * send, and a new instance starts again from the seed data.
 */
package com.torronex.stub

import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

// In-memory state of the backend stand-in (see BackendStandIn for what it stands for and the seed data).

internal fun now(): Instant = Instant.now().truncatedTo(ChronoUnit.SECONDS)

internal class User(
    val id: Int, val username: String, val password: String, val name: String, val role: String,
    /** ConnectWise member identifier; null = not mapped in ConnectWise. */
    val cwMember: String?,
) {
    var sessionVersion = 1
    var lastSeen: Instant? = null
    var availableManual = true
    var avatarUrl = ""
    val active = true
}

internal sealed class Principal { abstract val token: String }
internal class StaffPrincipal(override val token: String, val user: User) : Principal()
internal class MachinePrincipal(override val token: String, val machine: Machine) : Principal()

internal class Agreement(val name: String, val status: String, val start: String, val end: String)
internal class CwCompany(
    val name: String, val identifier: String, val configurationName: String, val configurationStatus: String,
    val territory: String, val configurationActive: Boolean, val agreements: List<Agreement>,
)

internal class Machine(
    val id: String, val serial: String, val model: String, val shopId: String, val label: String, val cw: CwCompany?,
) {
    /** The JSON the machine's QR code carries (QrPayload's JSON form). */
    val qrPayload: String get() = JSONObject().put("shopId", shopId).put("machineId", serial).toString()

    /** The scanned payload of this machine, or its serial typed by hand (ClientStartScreen sends either). */
    fun acceptsQr(raw: String): Boolean {
        val text = raw.trim()
        if (text == serial) return true
        val o = runCatching { JSONObject(text) }.getOrNull() ?: return false
        return o.optString("shopId").trim() == shopId && o.optString("machineId").trim() == serial
    }
}

/** Help content of one error code: steps are plain strings or {text|label, media:[{type,url}]}. */
internal class ErrorInfo(
    val code: String, val title: String, val description: String, val severity: String, val steps: List<Any>,
) {
    val videoPath get() = "/media/$code.mp4"
}

internal class Hold(val reason: String, val resumeAt: String, val note: String, var active: Boolean, val since: Instant)
internal class Feedback(val confirmed: Boolean, val comment: String, val at: Instant)
internal class Review(val approved: Boolean, val note: String, val adminName: String, val at: Instant)

internal class Report {
    var cause = ""
    var workDone = ""
    var outcome = ""
    var customerInstructions = ""
    var internalNotes = ""
    var finalizedAt: Instant? = null
    var technicianName = ""
    var feedback: Feedback? = null
    var review: Review? = null
}

/** The live (or last) call of a request; its call id is the request id. */
internal class Call(val mode: String, val startedBy: Int, val startedAt: Instant) {
    var status = "ringing" // ringing | active | closed
    var endedAt: Instant? = null
    val seen = mutableMapOf<String, Instant>()
    val live get() = status != "closed"
}

internal class GuestRec(val token: String, val expiresAt: Instant) {
    var revoked = false
    fun active(at: Instant) = !revoked && expiresAt.isAfter(at)
}

internal class Req(
    val id: Int, val machine: Machine, val errorCode: String, val description: String,
    val email: String, val phone: String, val available: Boolean, val channel: String, val createdAt: Instant,
) {
    val number get() = "TX-%05d".format(id)
    var status = "OPEN" // OPEN | TAKEN | VIDEO | CLOSED
    var tech: User? = null
    var callResult = ""
    var call: Call? = null
    var priority = "normal"
    var priorityNote = ""
    var hold: Hold? = null
    var report: Report? = null
    var cwTicketId = 0
    var originalRequestId = 0
    var closedAt: Instant? = null
    var deviceToken = ""
    var customerToken = ""
    var completedChecks = JSONArray()
    var cleaningPhotos = JSONArray()
    var guest: GuestRec? = null
    val onHold get() = hold?.active == true
    val liveCall get() = call?.takeIf { it.live }
}

internal class Transfer(
    val id: Int, val request: Req, val from: User, val to: User, var status: String,
    val createdAt: Instant, val expiresAt: Instant,
)

internal class Msg(val id: Long, val from: User, val to: User, val text: String, val createdAt: Instant) {
    var readAt: Instant? = null
}

internal class CwNote(val text: String, val memberName: String, val createdBy: String, val at: Instant)
internal class CwTime(
    val minutes: Int, val notes: String, val memberName: String, val start: Instant,
    val activityType: String, val billableStatus: String,
)
internal class CwAttachmentRec(
    val id: String, val filename: String, val mimeType: String, val bytes: ByteArray, val visibility: String,
    val status: String, val at: Instant,
)

internal class Ticket(
    val id: Int, val summary: String, val serial: String,
    /** false: the ticket carries no serial field, only the summary names it. */
    val serialField: Boolean, val company: String, val companyIdentifier: String, val board: String,
    val createdAt: Instant,
) {
    var owner: User? = null
    var closed = false
    val notes = mutableListOf<CwNote>()
    val times = mutableListOf<CwTime>()
    val attachments = mutableListOf<CwAttachmentRec>()
    val statusName get() = when { closed -> "Closed"; owner != null -> "In Progress"; else -> "New" }
}

internal class Upload(val filename: String, val type: String, val bytes: ByteArray)

internal class StandInState {
    val users = listOf(
        User(1, "marco", "marco123", "Marco Rossi", "technician", "mrossi"),
        User(2, "giulia", "giulia123", "Giulia Bianchi", "technician", "gbianchi"),
        User(3, "admin", "admin123", "Anna Verdi", "admin", null),
    )
    val machines: List<Machine>
    val errors: Map<String, ErrorInfo>
    val sessions = mutableMapOf<String, Principal>()
    val requests = mutableListOf<Req>()
    val transfers = mutableListOf<Transfer>()
    val messages = mutableListOf<Msg>()
    val tickets = mutableListOf<Ticket>()
    val uploads = mutableMapOf<Int, Upload>()
    val mismatchReports = mutableListOf<BackendStandIn.MismatchReport>()
    val checklistReports = mutableListOf<BackendStandIn.ChecklistReport>()
    val callResults = mutableListOf<BackendStandIn.CallResult>()
    val pushes = mutableListOf<BackendStandIn.Push>()
    val customerDevices = mutableListOf<BackendStandIn.CustomerDevice>()
    val staffDevices = mutableListOf<BackendStandIn.StaffDevice>()
    private var nextRequest = 1
    private var nextTransfer = 1
    private var nextMessage = 1L
    private var nextUpload = 1
    private var nextAttachment = 1

    init {
        val bar = CwCompany(
            "Bar Centrale Srl", "BARCENTRALE", "TX-500 #70277770", "Active", "Milano", true,
            listOf(Agreement("Assistenza Full Service", "Active", "2025-01-01", "2026-12-31")),
        )
        val roma = CwCompany(
            "Caffè Roma Snc", "CAFFEROMA", "TX-300 #70277771", "Active", "Roma", true,
            listOf(
                Agreement("Manutenzione programmata", "Active", "2024-06-01", "2026-05-31"),
                Agreement("Ricambi a consumo", "Expired", "2023-01-01", "2023-12-31"),
            ),
        )
        machines = listOf(
            Machine("m1", "70277770", "TX-500", "SHOP-01", "Bar Centrale", bar),
            Machine("m2", "70277771", "TX-300", "SHOP-02", "Caffè Roma", roma),
            Machine("m3", "70277772", "TX-500", "SHOP-03", "Pasticceria Luna", null),
        )
        errors = listOf(
            ErrorInfo(
                "E05", "Temperatura caldaia bassa", "La caldaia non raggiunge la temperatura di esercizio.", "medium",
                listOf(
                    "Spegni la macchina e attendi 5 minuti.",
                    JSONObject().put("text", "Controlla il livello dell'acqua nel serbatoio.")
                        .put("media", JSONArray().put(JSONObject().put("type", "image").put("url", "/media/E05-1.png"))),
                    JSONObject().put("label", "Riaccendi e verifica che la spia smetta di lampeggiare.")
                        .put("media", JSONArray().put(JSONObject().put("type", "video").put("url", "/media/E05.mp4"))),
                ),
            ),
            ErrorInfo(
                "E12", "Pressione pompa insufficiente", "La pompa non raggiunge la pressione di erogazione.", "high",
                listOf(
                    JSONObject().put("text", "Verifica che il rubinetto dell'acqua sia aperto.")
                        .put("media", JSONArray().put(JSONObject().put("type", "image").put("url", "/media/E12-1.png"))),
                    "Pulisci il filtro del gruppo erogatore.",
                ),
            ),
            ErrorInfo(
                "E21", "Macinatura bloccata", "Il macinino si ferma durante la macinatura.", "low",
                listOf("Svuota la tramoggia del caffè.", "Rimuovi eventuali corpi estranei dalle macine."),
            ),
        ).associateBy { it.code }
        seed()
    }

    private fun seed() {
        val t = now()
        val (marco, giulia) = users
        newRequest(machines[0], "E05", "La macchina non scalda", "bar@centrale.example", "+39 02 1234567", true, "app",
            t.minus(Duration.ofHours(30))).priority = "high"
        newRequest(machines[0], "E12", "Poca pressione in erogazione", "bar@centrale.example", "+39 02 1234567", true,
            "app", t.minus(Duration.ofDays(5))).apply {
            tech = marco
            status = "CLOSED"
            closedAt = t.minus(Duration.ofDays(4))
            cwTicketId = 5004
            report = Report().apply {
                cause = "Filtro del gruppo ostruito"
                workDone = "Pulizia del filtro e prova di erogazione"
                outcome = "resolved"
                customerInstructions = "Pulire il filtro ogni settimana"
                internalNotes = "Cliente da ricontattare tra un mese"
                finalizedAt = t.minus(Duration.ofDays(4))
                technicianName = marco.name
            }
        }
        newRequest(machines[1], "E21", "Il macinino si blocca", "info@cafferoma.example", "+39 06 7654321", false, "app",
            t.minus(Duration.ofHours(3))).apply {
            tech = giulia
            status = "TAKEN"
            hold = Hold("parts", t.plus(Duration.ofDays(1)).toString(), "Macine in ordine", true, t.minus(Duration.ofHours(1)))
        }
        tickets += Ticket(5001, "Bar Centrale - 70277770 - errore E05 temperatura", "70277770", true,
            "Bar Centrale Srl", "BARCENTRALE", "Assistenza", t.minus(Duration.ofHours(28))).apply {
            owner = marco
            notes += CwNote("Cliente segnala spia lampeggiante", marco.name, marco.cwMember!!, t.minus(Duration.ofHours(27)))
            times += CwTime(30, "Diagnosi remota", marco.name, t.minus(Duration.ofHours(26)), "Remote", "Billable")
            attachments += CwAttachmentRec("att-${nextAttachment++}", "schema-caldaia.png", "image/png",
                png(48, 48, 0x2E7D32), "internal", "synced", t.minus(Duration.ofHours(26)))
        }
        tickets += Ticket(5002, "Caffè Roma - 70277771 - errore E21 macinatura", "70277771", false,
            "Caffè Roma Snc", "CAFFEROMA", "Assistenza", t.minus(Duration.ofHours(5)))
        tickets += Ticket(5003, "Richiesta preventivo manutenzione annuale", "", false,
            "Pasticceria Luna", "PASTLUNA", "Commerciale", t.minus(Duration.ofHours(2)))
        tickets += Ticket(5004, "Bar Centrale - 70277770 - errore E12 pressione", "70277770", true,
            "Bar Centrale Srl", "BARCENTRALE", "Assistenza", t.minus(Duration.ofDays(5))).apply {
            owner = marco
            closed = true
            notes += CwNote("Filtro pulito, pressione ripristinata", marco.name, marco.cwMember!!, t.minus(Duration.ofDays(4)))
        }
        messages += Msg(nextMessage++, giulia, marco, "Ciao Marco, mi passi lo schema della TX-500?", t.minus(Duration.ofMinutes(20)))
    }

    fun newToken(prefix: String) = prefix + "-" + UUID.randomUUID().toString().replace("-", "")

    fun newRequest(
        machine: Machine, errorCode: String, description: String, email: String, phone: String, available: Boolean,
        channel: String, createdAt: Instant = now(),
    ) = Req(nextRequest++, machine, errorCode, description, email, phone, available, channel, createdAt).also { requests += it }

    fun newTransfer(request: Req, from: User, to: User, status: String, expiresAt: Instant) =
        Transfer(nextTransfer++, request, from, to, status, now(), expiresAt).also { transfers += it }

    fun newMessage(from: User, to: User, text: String) = Msg(nextMessage++, from, to, text, now()).also { messages += it }

    fun newUpload(filename: String, type: String, bytes: ByteArray): Int =
        nextUpload++.also { uploads[it] = Upload(filename, type, bytes) }

    fun newAttachmentId() = "att-${nextAttachment++}"

    fun machine(serial: String) = machines.firstOrNull { it.serial == serial.trim() }
    fun user(id: Int) = users.firstOrNull { it.id == id }
    val technicians get() = users.filter { it.role == "technician" }

    // ---- figures computed from the state ----

    fun online(u: User): Boolean {
        val seen = u.lastSeen ?: return false
        return sessions.values.any { it is StaffPrincipal && it.user == u } && seen.isAfter(now().minusSeconds(120))
    }

    fun inCall(u: User) = requests.any { it.liveCall != null && (it.tech == u || it.liveCall?.startedBy == u.id) }
    fun activeCount(u: User) = requests.count { it.tech == u && it.status in setOf("TAKEN", "VIDEO") }
    fun available(u: User) = u.availableManual && online(u) && !inCall(u)

    /** A technician can answer right now: shown as "live" in the customer's help. */
    fun liveSupport() = technicians.any { available(it) }

    private fun rank(p: String) = when (p) { "urgent" -> 0; "high" -> 1; else -> 2 }
    val boardOrder = compareBy<Req>({ rank(it.priority) }, { it.createdAt }, { it.id })

    /** 1-based place in the queue of open requests not on hold; 0 otherwise. */
    fun position(r: Req): Int {
        if (r.status != "OPEN" || r.onHold) return 0
        return requests.filter { it.status == "OPEN" && !it.onHold }.sortedWith(boardOrder).indexOf(r) + 1
    }

    fun expireTransfers() {
        val t = now()
        transfers.filter { it.status == "pending" && !it.expiresAt.isAfter(t) }.forEach { it.status = "expired" }
    }

    fun pushToStaff(to: User, event: String, title: String, body: String, extra: Map<String, String> = emptyMap()) {
        staffDevices.filter { it.userId == to.id }.forEach { d ->
            pushes += BackendStandIn.Push(
                d.fcmToken,
                mapOf(
                    "event" to event, "recipient" to to.id.toString(),
                    "version" to to.sessionVersion.toString(), "origin" to d.serverOrigin,
                    "installation" to d.installationId, "title" to title, "body" to body,
                ) + extra,
            )
        }
    }

    // ---- JSON views ----

    fun holdJson(h: Hold) = JSONObject().put("active", h.active).put("reason", h.reason).put("resumeAt", h.resumeAt)
        .put("note", h.note).put("since", h.since.toString())

    fun reqJson(r: Req): JSONObject = JSONObject()
        .put("id", r.id).put("requestNumber", r.number).put("serial", r.machine.serial).put("model", r.machine.model)
        .put("errorCode", r.errorCode).put("status", r.status).put("position", position(r))
        .put("technicianName", r.tech?.name ?: "").put("technicianId", r.tech?.id ?: 0)
        .put("callId", if (r.liveCall != null) r.id else 0).put("callMode", r.liveCall?.mode ?: "")
        .put("email", r.email).put("phone", r.phone).put("available", r.available).put("callResult", r.callResult)
        .put("createdAt", r.createdAt.toString()).put("closedAt", r.closedAt?.toString() ?: "")
        .put("description", r.description).put("channel", r.channel).put("onHold", r.onHold)
        .put("hold", r.hold?.let { holdJson(it) } ?: JSONObject.NULL)
        .put("cwTicketId", r.cwTicketId).put("priority", r.priority).put("priorityNote", r.priorityNote)
        .put("originalRequestId", r.originalRequestId)
        .put("completedChecks", r.completedChecks).put("cleaningPhotos", r.cleaningPhotos)

    fun reportJson(p: Report, forCustomer: Boolean): JSONObject = JSONObject()
        .put("cause", p.cause).put("workDone", p.workDone).put("outcome", p.outcome)
        .put("customerInstructions", p.customerInstructions)
        .put("internalNotes", if (forCustomer) "" else p.internalNotes)
        .put("finalizedAt", p.finalizedAt?.toString() ?: JSONObject.NULL).put("technicianName", p.technicianName)
        .put("customerFeedback", p.feedback?.let {
            JSONObject().put("confirmed", it.confirmed).put("comment", it.comment).put("at", it.at.toString())
        } ?: JSONObject.NULL)
        .put("review", p.review?.let {
            JSONObject().put("approved", it.approved).put("note", it.note).put("adminName", it.adminName)
                .put("at", it.at.toString())
        } ?: JSONObject.NULL)

    fun techJson(u: User) = JSONObject().put("id", u.id).put("name", u.name).put("username", u.username)
        .put("online", online(u)).put("available", available(u)).put("availableManual", u.availableManual)
        .put("inCall", inCall(u)).put("activeCount", activeCount(u)).put("avatarUrl", u.avatarUrl)
        .put("active", u.active)

    fun transferJson(t: Transfer) = JSONObject().put("id", t.id).put("requestId", t.request.id)
        .put("requestNumber", t.request.number).put("serial", t.request.machine.serial)
        .put("fromTechId", t.from.id).put("toTechId", t.to.id).put("fromName", t.from.name).put("toName", t.to.name)
        .put("status", t.status).put("createdAt", t.createdAt.toString()).put("expiresAt", t.expiresAt.toString())

    fun msgJson(m: Msg) = JSONObject().put("id", m.id).put("senderId", m.from.id).put("recipientId", m.to.id)
        .put("senderName", m.from.name).put("recipientName", m.to.name).put("text", m.text)
        .put("createdAt", m.createdAt.toString()).put("readAt", m.readAt?.toString() ?: JSONObject.NULL)

    fun ticketJson(t: Ticket): JSONObject = JSONObject().put("id", t.id).put("summary", t.summary)
        .put("company", JSONObject().put("name", t.company).put("identifier", t.companyIdentifier))
        .put("status", JSONObject().put("name", t.statusName))
        .put("board", JSONObject().put("name", t.board))
        .put("dateEntered", t.createdAt.toString())
        .also { o ->
            // Absent keys, not JSON null: the app reads a scalar owner as its string form.
            t.owner?.let { o.put("owner", JSONObject().put("identifier", it.cwMember).put("name", it.name)) }
            if (t.serialField) o.put("serial", t.serial)
        }

    fun attachmentJson(a: CwAttachmentRec) = JSONObject().put("id", a.id).put("filename", a.filename)
        .put("mimeType", a.mimeType).put("sizeBytes", a.bytes.size.toLong()).put("visibility", a.visibility)
        .put("status", a.status).put("createdAt", a.at.toString())

    /** A request seen through SupportCallRepository's call shape. */
    fun supportCallJson(r: Req) = JSONObject().put("id", r.id).put("shopId", r.machine.shopId)
        .put("machineId", r.machine.serial).put("status", callStatus(r)).put("createdAt", r.createdAt.toString())
        .put("customerName", r.machine.label)

    fun callStatus(r: Req): String = r.liveCall?.status ?: if (r.status == "CLOSED") "closed" else r.status.lowercase()
}
