/*
 * Runs RequestRepository's customer calls against a local server that always answers 200 with
 * reply and keeps the last request body in received. supportContent is fed every step form the
 * parser accepts. createRequest is checked by reading back the JSON body it sent.
 */
package com.torronex.app

import com.sun.net.httpserver.HttpServer
import com.torronex.app.data.RequestRepository
import com.torronex.app.data.model.ChecklistStep
import com.torronex.app.data.model.StepMedia
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** RequestRepository's customer calls against a server answering [reply]; [received] holds what the app sent. */
@RunWith(RobolectricTestRunner::class)
class CustomerRepositoryTest {
    private var reply = ""
    private var received = ""
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            received = ex.requestBody.readBytes().decodeToString()
            val bytes = reply.toByteArray()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val origin = "http://127.0.0.1:${server.address.port}"
    private val repository = RequestRepository(origin)

    @After
    fun stop() = server.stop(0)

    @Test
    fun supportContentReadsEveryStepFormAndMakesMediaUrlsAbsolute() {
        // Traced: a bare string becomes a text step, and text beats label. A media entry without a
        // type becomes an image, and entries with an empty url or that are not objects are
        // dropped. The legacy photo and video fields give an image, then a video. Relative urls
        // are joined to the origin with a slash, while absolute ones are kept.
        reply = """{"model":"TX-500","error":{"code":"E05","title":"T","description":"D","severity":"high","live":true},"items":[
            "Plain step",
            {"text":"Text wins","label":"ignored","media":[{"type":"video","url":"/media/v.mp4"},{"url":"img.png"},{"type":"image","url":""},"junk"]},
            {"label":"Legacy step","photo":"/p.png","video":"https://cdn.example/v.mp4"},
            {"label":"No media"}]}"""
        val content = runBlocking { repository.supportContent("t", "70277770", "E05") }.getOrThrow()
        assertEquals(listOf("E05", "high", true), listOf(content.code, content.severity, content.live))
        assertEquals(
            listOf(
                ChecklistStep("Plain step"),
                ChecklistStep("Text wins", listOf(StepMedia("video", "$origin/media/v.mp4"), StepMedia("image", "$origin/img.png"))),
                ChecklistStep("Legacy step", listOf(StepMedia("image", "$origin/p.png"), StepMedia("video", "https://cdn.example/v.mp4"))),
                ChecklistStep("No media"),
            ),
            content.steps,
        )
    }

    @Test
    fun createRequestSendsWhatTheCustomerEntered() {
        reply = """{"id":42}"""
        val id = runBlocking {
            repository.createRequest(
                "t", "70277770", "E21", listOf(true, false), "bar@centrale.example", "", true,
                listOf("$origin/uploads/1/clean_1.jpg"), "fcm-token", "  Il macinino resta bloccato  ",
            )
        }.getOrThrow()
        assertEquals(42, id)
        // The description arrives trimmed, the empty phone is sent as "", and channel is set to
        // "app".
        val body = JSONObject(received)
        assertEquals(
            listOf("E21", "70277770", "Il macinino resta bloccato", "bar@centrale.example", "", true, "app", "fcm-token"),
            listOf("errorCode", "serial", "description", "email", "phone", "available", "channel", "deviceToken").map { body.get(it) },
        )
        // The booleans become checks with ids "1" and "2" by position, each keeping its ok value.
        assertEquals("""[{"id":"1","ok":true},{"id":"2","ok":false}]""", body.getJSONArray("completedChecks").toString())
        // The photo URL is sent as given.
        assertEquals("$origin/uploads/1/clean_1.jpg", body.getJSONArray("cleaningPhotos").getString(0))
    }
}
