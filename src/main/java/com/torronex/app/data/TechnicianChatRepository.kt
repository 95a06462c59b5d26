/*
 * Calls the technician chat HTTP API to fetch messages, fetch per-conversation unread state, mark
 * messages read and send a message. Each method sends the token as a Bearer Authorization header
 * through HttpClient and returns a Result. Failed argument checks, unexpected status codes and
 * JSON parse errors become failures rather than thrown exceptions. Coroutine cancellation is the
 * only exception rethrown, so cancelling the caller still stops it.
 */
package com.torronex.app.data

import com.torronex.app.core.Config
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

class TechnicianChatRepository(private val baseUrl: String = Config.baseUrl) {

    suspend fun messages(token: String, peerId: Int? = null): Result<List<TechnicianMessage>> {
        return try {
            // A peerId of zero or below fails before any request is sent, while null fetches
            // without a peer filter.
            require(peerId == null || peerId > 0)
            // For example, peerId 7 gives "?peerId=7", and null leaves the URL without a query.
            val query = peerId?.let { "?peerId=$it" }.orEmpty()
            val r = HttpClient.get("$baseUrl/api/technician-chat$query",
                mapOf("Authorization" to "Bearer $token"))
            // Any status other than 200, including other 2xx codes, becomes a failure whose
            // message is "HTTP " plus the code.
            if (r.code != 200) error("HTTP ${r.code}")
            val arr = JSONArray(r.body)
            val out = mutableListOf<TechnicianMessage>()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // readAt becomes null when the key is absent, null in the JSON or blank, and a
                // missing required field throws JSONException, which fails the whole list.
                out += TechnicianMessage(
                    id = o.getLong("id"),
                    senderId = o.getInt("senderId"),
                    recipientId = o.getInt("recipientId"),
                    senderName = o.getString("senderName"),
                    recipientName = o.getString("recipientName"),
                    text = o.getString("text"),
                    createdAt = o.getString("createdAt"),
                    readAt = o.takeUnless { o.isNull("readAt") }?.optString("readAt")?.takeIf { it.isNotBlank() }
                )
            }
            Result.success(out)
        } catch (e: CancellationException) { throw e } catch (e: Exception) { Result.failure(e) }
    }

    suspend fun state(token: String): Result<TechnicianChatState> {
        return try {
            val r = HttpClient.get("$baseUrl/api/technician-chat/state", mapOf("Authorization" to "Bearer $token"))
            if (r.code != 200) error("HTTP ${r.code}")
            val o = JSONObject(r.body)
            val arr = o.getJSONArray("conversations")
            // totalUnread is taken from the server as sent, not summed from the conversations'
            // unreadCount values.
            val totalUnread = o.getInt("totalUnread")
            val conversations = mutableListOf<TechnicianChatConversation>()
            for (i in 0 until arr.length()) {
                val c = arr.getJSONObject(i)
                conversations += TechnicianChatConversation(
                    peerId = c.getInt("peerId"),
                    peerName = c.getString("peerName"),
                    unreadCount = c.getInt("unreadCount"),
                    lastMessageId = c.getLong("lastMessageId"),
                    lastReceivedId = c.getLong("lastReceivedId")
                )
            }
            Result.success(TechnicianChatState(totalUnread, conversations))
        } catch (e: CancellationException) { throw e } catch (e: Exception) { Result.failure(e) }
    }

    suspend fun markRead(token: String, peerId: Int, throughMessageId: Long): Result<Unit> {
        return try {
            // Both ids must be positive, otherwise a failure is returned without any request.
            require(peerId > 0 && throughMessageId > 0)
            val body = JSONObject().put("peerId", peerId).put("throughMessageId", throughMessageId).toString()
            val r = HttpClient.postJson("$baseUrl/api/technician-chat/read", body, mapOf("Authorization" to "Bearer $token"))
            if (r.code != 200) error("HTTP ${r.code}")
            Result.success(Unit)
        } catch (e: CancellationException) { throw e } catch (e: Exception) { Result.failure(e) }
    }

    suspend fun send(token: String, toTechId: Int, text: String): Result<Unit> {
        return try {
            // Text must be non-blank and at most 4096 bytes in UTF-8, so 2000 characters that take
            // 3 bytes each (6000 bytes) fail despite being under 4096 characters.
            require(text.isNotBlank() && text.toByteArray(Charsets.UTF_8).size <= 4096) { "Message too long" }
            val body = JSONObject()
                .put("toTechId", toTechId)
                .put("text", text)
                .toString()
            val r = HttpClient.postJson("$baseUrl/api/technician-chat", body, mapOf("Authorization" to "Bearer $token"))
            // Only 201 counts as sent, so even a 200 is returned as a failure.
            if (r.code != 201) error("HTTP ${r.code}")
            Result.success(Unit)
        } catch (e: CancellationException) { throw e } catch (e: Exception) { Result.failure(e) }
    }
}
