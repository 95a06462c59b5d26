package com.torronex.app.data

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Status code and body text of one HTTP exchange; error responses carry their error stream as body. */
data class HttpResult(val code: Int, val body: String)

/**
 * Minimal JSON-over-HTTP client. Every status is returned to the caller, redirects are not followed,
 * and only I/O failures throw.
 */
object HttpClient {
    private const val TIMEOUT_MS = 15_000

    suspend fun get(url: String, headers: Map<String, String> = emptyMap()): HttpResult =
        request("GET", url, null, headers)

    suspend fun postJson(url: String, body: String, headers: Map<String, String> = emptyMap()): HttpResult =
        request("POST", url, body, headers)

    suspend fun putJson(url: String, body: String, headers: Map<String, String> = emptyMap()): HttpResult =
        request("PUT", url, body, headers)

    suspend fun deleteJson(url: String, body: String, headers: Map<String, String> = emptyMap()): HttpResult =
        request("DELETE", url, body, headers)

    /** Raw bytes of a 2xx response; throws on any other status or once the body passes [maxBytes]. */
    suspend fun getBytes(url: String, headers: Map<String, String>, maxBytes: Int): ByteArray =
        withContext(Dispatchers.IO) {
            val conn = open("GET", url, headers)
            try {
                if (conn.responseCode !in 200..299) throw IOException("HTTP ${conn.responseCode}")
                if (conn.contentLengthLong > maxBytes) throw IOException("too large")
                conn.inputStream.use { input ->
                    val out = ByteArrayOutputStream()
                    val buf = ByteArray(8192)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        if (out.size() > maxBytes) throw IOException("too large")
                    }
                    out.toByteArray()
                }
            } finally {
                conn.disconnect()
            }
        }

    private suspend fun request(method: String, url: String, body: String?, headers: Map<String, String>): HttpResult =
        withContext(Dispatchers.IO) {
            val conn = open(method, url, headers)
            try {
                if (body != null) {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
                val code = conn.responseCode
                val stream: InputStream? = if (code in 200..299) conn.inputStream else conn.errorStream
                HttpResult(code, stream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty())
            } finally {
                conn.disconnect()
            }
        }

    private fun open(method: String, url: String, headers: Map<String, String>): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            instanceFollowRedirects = false
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            setRequestProperty("Accept", "application/json")
            headers.forEach { (k, v) -> setRequestProperty(k, v) }
        }
}
