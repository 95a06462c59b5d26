package com.torronex.app.data

/**
 * A classified work-order write failure. Carries the HTTP status and a
 * `kind` discriminator, so callers can react to the failure type without
 * matching English text.
 */
class WorkOrderFailure(val status: Int, val kind: String = "") : Exception("HTTP $status")
