package com.torronex.app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.torronex.app.data.HttpClient
import com.torronex.app.data.TechnicianChatConversation
import com.torronex.app.data.TechnicianMessage
import com.torronex.app.data.technicianChatReadCursor
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w600dp-h2600dp")
class TechnicianChatTest {
    private val standIn = StandInRule()
    private val compose = mainRule()

    @get:Rule
    val rules = mainChain(standIn, compose)

    /** The conversation with Marco as Giulia's session sees it at the stand-in. */
    private fun giuliasChat(token: String): List<JSONObject> = runBlocking {
        val a = JSONArray(HttpClient.get("${standIn.server.origin}/api/technician-chat?peerId=1", mapOf("Authorization" to "Bearer $token")).body)
        (0 until a.length()).map { a.getJSONObject(it) }
    }

    @Test
    fun techniciansChatWithUnreadCountsAndReadReceipts() {
        val giulia = standIn.login("giulia", "giulia123")
        // More of Giulia's messages fill the list's height, so a new one does not resize it: the test
        // runs the app's coroutines on the network threads, and a resize there would touch views off
        // the main thread (on a device they resume on the main thread).
        repeat(11) { assertEquals(201, standIn.post(giulia, "/api/technician-chat", JSONObject().put("toTechId", 1).put("text", "Nota $it"))) }
        compose.signIn("marco", "marco123")
        val chatButton = "${compose.text(R.string.staff_chat_button)} (12)"
        compose.waitForText(chatButton)
        compose.onNodeWithText(chatButton).performClick()

        // Opening Giulia's conversation shows her newest message and marks them all read at the server.
        compose.tapInDialog("Giulia Bianchi (12)")
        compose.waitForText("Giulia Bianchi: Nota 10")
        compose.waitUntil(15_000) { giuliasChat(giulia).none { it.isNull("readAt") } }
        compose.waitForCount("✓ Giulia Bianchi", 1)
        compose.inDialog(compose.text(R.string.staff_chat_send)).assertIsNotEnabled()

        // A message sent reaches Giulia; once she reads it Marco sees the receipt.
        compose.typeInDialog(0, "Te lo mando subito")
        compose.tapInDialog(compose.text(R.string.staff_chat_send))
        compose.waitUntil(15_000) { giuliasChat(giulia).size == 13 }
        val sent = giuliasChat(giulia).last()
        assertEquals(listOf(1, "Te lo mando subito"), listOf(sent.getInt("senderId"), sent.getString("text")))
        assertEquals(200, standIn.post(giulia, "/api/technician-chat/read",
            JSONObject().put("peerId", 1).put("throughMessageId", sent.getLong("id"))))
        compose.waitForText("Te lo mando subito ✓✓")

        // 4098 UTF-8 bytes are refused without reaching the server.
        compose.typeInDialog(0, "é".repeat(2049))
        compose.tapInDialog(compose.text(R.string.staff_chat_send))
        compose.waitForText(compose.text(R.string.staff_chat_failed))
        assertEquals(13, giuliasChat(giulia).size)
    }

    @Test
    fun readCursorIsTheNewestUnreadMessageFromThePeerInView() {
        fun msg(id: Long, from: Int, to: Int, readAt: String? = null) = TechnicianMessage(id, from, to, "", "", "", "", readAt)
        val messages = listOf(msg(3, 2, 1), msg(5, 2, 1), msg(6, 1, 2), msg(7, 3, 1), msg(8, 2, 1, "read"), msg(0, 2, 1))
        val unread = TechnicianChatConversation(2, "Giulia", 2, 8, 8)
        assertEquals(5L, technicianChatReadCursor(1, 2, messages, unread, resumed = true, atLatest = true))
        assertEquals(5L, technicianChatReadCursor(1, 2, messages, null, resumed = true, atLatest = true))
        // Nothing to mark: paused, scrolled back, no peer, nothing unread at the server or loaded.
        assertNull(technicianChatReadCursor(1, 2, messages, unread, resumed = false, atLatest = true))
        assertNull(technicianChatReadCursor(1, 2, messages, unread, resumed = true, atLatest = false))
        assertNull(technicianChatReadCursor(1, 0, messages, unread, resumed = true, atLatest = true))
        assertNull(technicianChatReadCursor(1, 2, messages, unread.copy(unreadCount = 0), resumed = true, atLatest = true))
        assertNull(technicianChatReadCursor(1, 2, messages.filter { it.senderId != 2 }, unread, resumed = true, atLatest = true))
    }
}
