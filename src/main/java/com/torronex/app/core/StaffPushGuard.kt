/*
 * Pure checks that decide whether a push may be shown. The origin check accepts only a bare HTTPS
 * origin, and acceptStaffPush uses it together with role, identity, session version, installation
 * and event-type matches.
 */
package com.torronex.app.core

import java.net.URI

fun validStaffOrigin(value: String): Boolean = runCatching {
    val uri = URI(value)
    uri.scheme == "https" &&
        !uri.host.isNullOrBlank() &&
        uri.rawUserInfo == null &&
        uri.rawPath.isNullOrEmpty() &&
        uri.rawQuery == null &&
        uri.rawFragment == null &&
        (uri.port == -1 || uri.port in 1..65535)
}.getOrDefault(false)

/**
 * A blank role also counts, so a handset with no stored role may receive customer calls.
 */
fun mayReceiveCustomerCall(role: String): Boolean =
    role.isBlank() || role in listOf("customer", "machine")

fun acceptStaffPush(
    role: String,
    ownId: Int,
    ownVersion: Int,
    ownOrigin: String,
    ownInstallation: String,
    recipient: Int,
    version: Int,
    origin: String,
    installation: String,
    event: String,
): Boolean {
    // Rejects the handset's own state before comparing anything from the push, so a missing
    // session always declines.
    if (role !in listOf("technician", "admin") || ownId <= 0 || ownVersion < 0 ||
        !validStaffOrigin(ownOrigin)
    ) return false
    // The push must match this handset's own user, session version, origin and installation.
    if (recipient != ownId || version != ownVersion || origin != ownOrigin ||
        ownInstallation.isBlank() || installation != ownInstallation
    ) return false
    // Any event other than these three is dropped, even when every identity check matched.
    return event in listOf("chat", "ticket", "transfer")
}
