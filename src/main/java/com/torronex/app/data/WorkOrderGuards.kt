package com.torronex.app.data

import java.time.OffsetDateTime
import java.time.format.DateTimeParseException

/**
 * The report is written by the assigned technician while the request is taken or in a call, and
 * only until it is finalized. An id of 0 or below never counts as assigned.
 */
fun mayEditWorkReport(canEdit: Boolean, technicianId: Int, assignedTechId: Int, status: String, finalized: Boolean): Boolean =
    canEdit && technicianId > 0 && technicianId == assignedTechId && status in listOf("TAKEN", "VIDEO") && !finalized

/**
 * A resume date is an ISO-8601 date-time with its zone offset, e.g. "2025-03-01T09:00:00+01:00" or
 * "2025-03-01T08:00:00Z"; the server refuses one without (resume_at_timezone_required).
 */
fun validWorkResumeAt(value: String): Boolean =
    try {
        OffsetDateTime.parse(value)
        true
    } catch (e: DateTimeParseException) {
        false
    }
