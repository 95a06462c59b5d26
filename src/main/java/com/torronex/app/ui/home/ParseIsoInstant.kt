package com.torronex.app.ui.home

import java.time.Instant
import java.time.OffsetDateTime

/**
 * Reads an ISO-8601 date-time with a zone ("2024-05-01T10:00:00Z" or "+02:00"). Text that cannot
 * be parsed yields null.
 */
internal fun parseIsoInstant(value: String): Instant? =
    runCatching { OffsetDateTime.parse(value).toInstant() }.getOrNull()
