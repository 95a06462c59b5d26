/*
 * Input checks for staff operations: the length limits on an operation reason, and a guest link
 * that is built only from a valid staff origin.
 */
package com.torronex.app.core

fun validOperationReason(value: String): Boolean {
    // The limit is in UTF-8 bytes, so 700 three-byte characters (2,100 bytes) fail.
    val size = value.trim().toByteArray(Charsets.UTF_8).size
    return value.trim().length >= 3 && size <= 2_000
}

fun safeGuestUrl(origin: String, path: String): String? =
    if (validStaffOrigin(origin) && path.matches(Regex("/guest#[A-Za-z0-9._~=&%-]{10,1000}")))
        origin + path else null
