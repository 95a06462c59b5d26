/*
 * Checks how AuthRepository.login turns the server's answers into a session or into an error
 * message, using a server started for each test instance.
 */
package com.torronex.app

import com.torronex.app.data.AuthRepository
import com.torronex.stub.BackendStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthRepositoryTest {
    /**
     * Port 0 lets the system pick a free port, and the server is stopped after each test.
     */
    private val server = BackendStandIn().start(0)

    @After
    fun stop() = server.stop()

    /**
     * Gives an empty string on success, since exceptionOrNull is null then.
     */
    private fun message(baseUrl: String, user: String, password: String) =
        runBlocking { AuthRepository(baseUrl).login(user, password) }.exceptionOrNull()?.message.orEmpty()

    @Test
    fun loginMapsTheServersAnswers() {
        val ok = runBlocking { AuthRepository(server.origin).login("marco", "marco123") }.getOrThrow()
        assertEquals(listOf("technician", "1", "marco", "1"), listOf(ok.role, "${ok.userId}", ok.username, "${ok.sessionVersion}"))
        assertEquals("Credenziali non valide", message(server.origin, "marco", "wrong"))
        assertEquals("Richiesta non valida", message(server.origin, "", "marco123"))
        // The extra path makes the server answer 404, which the repository reports with its status
        // code.
        assertEquals("Errore server (HTTP 404)", message(server.origin + "/nothing", "marco", "marco123"))
        assertTrue(message("https://localhost:1", "marco", "marco123").startsWith("Impossibile contattare il server"))
    }
}
