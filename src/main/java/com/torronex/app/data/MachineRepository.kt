/*
 * Posts the QR payload and serial as JSON, then maps the reply into a Result of MachineSession;
 * every error path becomes a failure rather than a thrown exception.
 */
package com.torronex.app.data

import com.torronex.app.core.Config
import com.torronex.app.data.model.MachineSession
import org.json.JSONObject

class MachineRepository(private val baseUrl: String = Config.baseUrl) {

    /**
     * Invia il QR token e il seriale e ottiene il token macchina.
     * Il token non viene salvato qui.
     */
    suspend fun machineSession(qrRaw: String, serial: String): Result<MachineSession> {
        // The catch also covers the JSON parsing below, so a 2xx reply without "token" fails with
        // the connection message.
        return try {
            val body = JSONObject().put("qrToken", qrRaw).put("serial", serial).toString()
            val resp = HttpClient.postJson("$baseUrl/api/machine/token", body, emptyMap())
            when (resp.code) {
                in 200..299 -> {
                    val o = JSONObject(resp.body)
                    Result.success(
                        MachineSession(
                            token = o.getString("token"),
                            serial = o.optString("serial"),
                            model = o.optString("model")
                        )
                    )
                }
                // Only 404 gets its own message; any other non-2xx status reports its code.
                404 -> Result.failure(Exception("Macchina non riconosciuta"))
                else -> Result.failure(Exception("Errore server (HTTP ${resp.code})"))
            }
        } catch (e: Exception) {
            Result.failure(Exception("Impossibile contattare il server: ${e.message}"))
        }
    }
}
