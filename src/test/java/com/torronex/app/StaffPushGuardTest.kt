/*
 * Unit-checks the two core guards that decide whether a staff push is accepted and whether a
 * device may ring for a customer call. The helper builds a push that matches the signed-in user in
 * every field. Each rejected case changes one or two arguments, so it isolates one rule.
 */
package com.torronex.app

import com.torronex.app.core.acceptStaffPush
import com.torronex.app.core.mayReceiveCustomerCall
import org.junit.Assert.assertEquals
import org.junit.Test

class StaffPushGuardTest {
    private val origin = "https://ops.example.com"

    /**
     * The own user id 7 and session version 3 are fixed. By default, recipient and version equal
     * them, and both origins and installations match.
     */
    private fun accept(
        role: String = "technician", ownOrigin: String = origin, ownInstallation: String = "inst-1",
        recipient: Int = 7, version: Int = 3, pushOrigin: String = origin, installation: String = "inst-1", event: String = "chat",
    ) = acceptStaffPush(role, 7, 3, ownOrigin, ownInstallation, recipient, version, pushOrigin, installation, event)

    @Test
    fun onlyPushesForThisUserSessionServerAndInstallationPass() {
        assertEquals(listOf(true, true, true), listOf("chat", "ticket", "transfer").map { accept(event = it) })
        assertEquals(true, accept(role = "admin"))
        // Refused cases: a call event, a customer role, another recipient, an older version,
        // another origin or installation, empty installations, an http origin and an origin with a
        // path, even when both sides agree.
        assertEquals(
            List(9) { false },
            listOf(
                accept(event = "call"), accept(role = "customer"), accept(recipient = 8), accept(version = 2),
                accept(pushOrigin = "https://other.example.com"), accept(installation = "inst-2"),
                accept(ownInstallation = "", installation = ""), accept(ownOrigin = "http://ops.example.com", pushOrigin = "http://ops.example.com"),
                accept(ownOrigin = "$origin/api", pushOrigin = "$origin/api"),
            ),
        )
    }

    @Test
    fun onlyCustomerHandsetsRingForCustomerCalls() {
        assertEquals(listOf(true, true, true, false, false), listOf("", "customer", "machine", "technician", "admin").map(::mayReceiveCustomerCall))
    }
}
