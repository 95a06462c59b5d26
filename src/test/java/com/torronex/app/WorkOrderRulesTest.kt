/*
 * Checks pure rule functions directly, with no UI or backend. They cover who may edit a work
 * report, which resume times count as zoned, the bounds on an operation reason and which guest
 * links are built.
 */
package com.torronex.app

import com.torronex.app.core.safeGuestUrl
import com.torronex.app.core.validOperationReason
import com.torronex.app.data.mayEditWorkReport
import com.torronex.app.data.validWorkResumeAt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class WorkOrderRulesTest {
    @Test
    fun onlyTheAssignedTechnicianEditsAnOpenReport() {
        // Allowed only when the first flag is true, the two ids match, the status is TAKEN or
        // VIDEO and the last flag is false; each case below breaks exactly one of these.
        assertTrue(mayEditWorkReport(true, 7, 7, "TAKEN", false))
        assertTrue(mayEditWorkReport(true, 7, 7, "VIDEO", false))
        assertFalse(mayEditWorkReport(false, 7, 7, "TAKEN", false))
        assertFalse(mayEditWorkReport(true, 7, 8, "TAKEN", false))
        // Equal ids of 0 are still refused, so 0 never counts as a match.
        assertFalse(mayEditWorkReport(true, 0, 0, "TAKEN", false))
        assertFalse(mayEditWorkReport(true, 7, 7, "OPEN", false))
        assertFalse(mayEditWorkReport(true, 7, 7, "CLOSED", false))
        assertFalse(mayEditWorkReport(true, 7, 7, "TAKEN", true))
    }

    @Test
    fun aResumeTimeNeedsItsZone() {
        assertTrue(validWorkResumeAt("2025-06-30T09:00:00+02:00"))
        assertTrue(validWorkResumeAt("2025-06-30T07:00Z"))
        // A local date-time without offset or Z is refused, as is a bare date.
        assertFalse(validWorkResumeAt("2025-06-30T09:00:00"))
        assertFalse(validWorkResumeAt("2025-06-30"))
        assertFalse(validWorkResumeAt(""))
    }

    @Test
    fun anOperationReasonHasThreeTo2000Characters() {
        assertTrue(validOperationReason("abc"))
        // Six characters with spaces but only two after trimming, so the spaces do not count
        // toward the minimum of 3.
        assertFalse(validOperationReason("  ab  "))
        // 2000 ASCII characters are 2000 bytes, so the upper bound is inclusive.
        assertTrue(validOperationReason("x".repeat(2000)))
        assertFalse(validOperationReason("x".repeat(2001)))
        // The limit is on UTF-8 bytes: 1000 two-byte letters fit, 1001 do not.
        assertTrue(validOperationReason("è".repeat(1000)))
        assertFalse(validOperationReason("è".repeat(1001)))
    }

    @Test
    fun aGuestLinkIsAnHttpsOriginWithAGuestFragment() {
        // The result is the origin and the path joined as they are, with the port kept.
        assertEquals("https://ops.example:8443/guest#token=abcdef1234", safeGuestUrl("https://ops.example:8443", "/guest#token=abcdef1234"))
        assertNull(safeGuestUrl("http://ops.example", "/guest#token=abcdef1234"))
        // An origin that carries a path is refused, even under https.
        assertNull(safeGuestUrl("https://ops.example/app", "/guest#token=abcdef1234"))
        assertNull(safeGuestUrl("https://ops.example", "/other#token=abcdef1234"))
        // A fragment that is not of the form token=... is refused.
        assertNull(safeGuestUrl("https://ops.example", "/guest#short"))
        // A token holding characters such as < or > is refused.
        assertNull(safeGuestUrl("https://ops.example", "/guest#token=abc<script>"))
    }
}
