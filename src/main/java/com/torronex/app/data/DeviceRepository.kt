package com.torronex.app.data

import com.torronex.app.core.Config
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * Registra il device con il server (POST /api/devices/register).
 */
class DeviceRepository(
    private val baseUrl: String = Config.baseUrl,
) {

    /**
     * @param sessionToken  JWT di sessione, inviato come bearer
     * @param serial        Identificativo del device
     * @param fcmToken      Token FCM corrente
     */
    suspend fun register(
        sessionToken: String,
        serial: String,
        fcmToken: String,
        appVersion: String = "",
    ): Result<Unit> = try {
        // appVersion is always sent, as an empty string when the caller omits it; platform is
        // fixed to android.
        val body = JSONObject()
            .put("serial", serial)
            .put("token", fcmToken)
            .put("platform", "android")
            .put("appVersion", appVersion)
            .toString()
        val result = HttpClient.postJson(
            "$baseUrl/api/devices/register",
            body,
            mapOf("Authorization" to "Bearer $sessionToken"),
        )
        // The response body is never read; success depends only on a 2xx code.
        when (result.code) {
            in 200..299 -> Result.success(Unit)
            else        -> Result.failure(Exception("HTTP ${result.code}"))
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(Exception("Impossibile registrare il device: ${e.message}"))
    }
}
