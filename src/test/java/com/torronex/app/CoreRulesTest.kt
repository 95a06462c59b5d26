/*
 * Plain JVM checks of three input rules. They cover how a typed server address is normalised and
 * which addresses count as valid, the exact stored form a staff origin must have, and which QR
 * texts parse into a shop and machine pair.
 */
package com.torronex.app

import com.torronex.app.core.QrPayload
import com.torronex.app.core.SettingsStore
import com.torronex.app.core.validStaffOrigin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CoreRulesTest {
    @Test
    fun serverAddressIsNormalisedAndOnlyABareHttpsOriginIsValid() {
        // Surrounding spaces are trimmed, and a missing scheme becomes https.
        assertEquals("https://localhost:8443", SettingsStore.normalize(" localhost:8443 "))
        assertEquals("https://support.example.com", SettingsStore.normalize("https://support.example.com//"))
        // normalize keeps http, yet isValidBaseUrl rejects it below.
        assertEquals("http://support.example.com", SettingsStore.normalize("http://support.example.com"))
        assertTrue(SettingsStore.isValidBaseUrl("localhost:8443"))
        assertTrue(SettingsStore.isValidBaseUrl("https://support.example.com/"))
        // Rejected in turn: an empty text, http, a path, user info, a query, a fragment and port
        // 0.
        for (bad in listOf("", "http://support.example.com", "support.example.com/api", "https://u@support.example.com",
            "https://support.example.com?x=1", "https://support.example.com#x", "https://support.example.com:0")) {
            assertFalse(bad, SettingsStore.isValidBaseUrl(bad))
        }
    }

    @Test
    fun staffOriginMustBeAnHttpsOriginAsStored() {
        assertTrue(validStaffOrigin("https://localhost:8443"))
        // Unlike the base URL check, nothing is normalised here, so a missing scheme or a trailing
        // slash fails.
        for (bad in listOf("", "localhost:8443", "http://localhost:8443", "https://localhost:8443/", "https://u@localhost")) {
            assertFalse(bad, validStaffOrigin(bad))
        }
    }

    @Test
    fun qrPayloadReadsTheJsonForm() {
        // Whitespace around the JSON and inside the shopId value is trimmed.
        assertEquals(QrPayload("SHOP-01", "70277770"), QrPayload.parse(""" {"shopId":" SHOP-01 ","machineId":"70277770"} """))
        // A missing or blank machineId, a plain serial and a blank text all give null.
        assertNull(QrPayload.parse("""{"shopId":"SHOP-01"}"""))
        assertNull(QrPayload.parse("""{"shopId":"SHOP-01","machineId":" "}"""))
        assertNull(QrPayload.parse("70277770"))
        assertNull(QrPayload.parse("  "))
    }
}
