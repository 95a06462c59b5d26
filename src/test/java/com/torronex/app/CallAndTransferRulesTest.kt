/*
 * Runs SupportCallRepository and RequestTransferRepository against a local JDK HttpServer. Its one
 * handler answers every path with the code and body last set by answer, and it records each
 * request path. The tests change the answer between calls, so each assertion sees the response set
 * just before it. The requests list shows which paths were hit and lets a test confirm that a call
 * sent nothing.
 */
package com.torronex.app

import com.sun.net.httpserver.HttpServer
import com.torronex.app.data.RequestTransfer
import com.torronex.app.data.RequestTransferRepository
import com.torronex.app.data.SupportCallRepository
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The status rules of the call-state poll and the transfer calls, against a server answering [code] and [body]. */
@RunWith(RobolectricTestRunner::class)
class CallAndTransferRulesTest {
    private var code = 200
    private var body = ""
    private val requests = mutableListOf<String>()
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        createContext("/") { ex ->
            requests += ex.requestURI.path
            val bytes = body.toByteArray()
            // A length of -1 tells HttpServer there is no response body, which covers the empty
            // answers used for 204 and 500; otherwise the exact byte length is sent.
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val origin = "http://localhost:${server.address.port}"

    @After
    fun stop() = server.stop(0)

    private fun answer(code: Int, body: String = "") { this.code = code; this.body = body }

    @Test
    fun callStateCountsNoAccessAndUnknownCallsAsClosed() = runBlocking {
        val calls = SupportCallRepository(origin)
        // With connected = true, all three refusals read as a closed call rather than as a
        // failure.
        for (refused in listOf(401, 403, 404)) {
            answer(refused, """{"error":"x"}""")
            assertEquals("closed", calls.callState("t", 7, connected = true).getOrThrow())
        }
        answer(200, """{"status":"active"}""")
        assertEquals("active", calls.callState("t", 7, connected = false).getOrThrow())
        // The last two recorded paths, from the final 404 call and the connected = false call,
        // must be the heartbeat path and then the status path of call 7.
        assertEquals(listOf("/api/support-calls/7/heartbeat", "/api/support-calls/7/status"), requests.takeLast(2))
        // A 204 or a 500 is neither a refusal nor a state, so both surface as a failed Result.
        for (other in listOf(204, 500)) {
            answer(other)
            assertTrue(calls.callState("t", 7, connected = true).isFailure)
        }
    }

    @Test
    fun transfersAcceptOnlyTheirExactStatuses() = runBlocking {
        val transfers = RequestTransferRepository(origin)
        // A proposal is made only by 200 or 202 with a pending transfer.
        answer(200, """{"status":"pending"}""")
        assertTrue(transfers.propose("t", 3, 2).isSuccess)
        answer(202, """{"status":"pending"}""")
        assertTrue(transfers.propose("t", 3, 2).isSuccess)
        // A 201 fails even with a pending body, and a 200 fails when the status is not pending.
        answer(201, """{"status":"pending"}""")
        assertTrue(transfers.propose("t", 3, 2).isFailure)
        answer(200, """{"status":"accepted"}""")
        assertTrue(transfers.propose("t", 3, 2).isFailure)

        // The list and the answers take exactly 200; an answer other than accept, decline or cancel is never sent.
        answer(201, "[]")
        assertTrue(transfers.list("t").isFailure)
        val transfer = RequestTransfer(9, 3, "TX-00003", "70277771", 2, 1, "Giulia", "Marco", "pending", "")
        answer(200, """{"status":"accepted"}""")
        assertTrue(transfers.respond("t", transfer, "accept").isSuccess)
        // The path uses 3, the transfer's second field, not its first field 9.
        assertEquals("/api/requests/3/transfer-accept", requests.last())
        answer(409, """{"error":"transfer_not_pending"}""")
        assertEquals("HTTP 409: transfer_not_pending", transfers.respond("t", transfer, "decline").exceptionOrNull()?.message)
        // Counting the requests before the unknown answer shows that it fails without reaching the
        // server.
        val sent = requests.size
        assertTrue(transfers.respond("t", transfer, "forward").isFailure)
        assertEquals(sent, requests.size)
    }
}
