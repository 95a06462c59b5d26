/*
 * Posts the username and password as JSON to the login endpoint, after waiting for any pending
 * logout, and maps the HTTP reply to a Result. A 2xx body becomes a LoginResponse, other codes and
 * exceptions become failures with user-facing messages, and cancellation is rethrown.
 */
package com.torronex.app.data

import com.torronex.app.core.Config
import com.torronex.app.data.model.LoginResponse
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * Wrapper HTTP minimo per /api/auth/login.
 */
class AuthRepository(
    private val baseUrl: String = Config.baseUrl,
) {

    /**
     * @return Result.success(LoginResponse) su HTTP 2xx, Result.failure(Exception)
     *  con messaggio user-friendly in altri casi.
     */
    suspend fun login(username: String, password: String): Result<LoginResponse> = try {
        // Se un logout è ancora in corso, attende che si concluda prima del login.
        StaffDeviceManager.awaitLogout()
        val body = JSONObject()
            .put("username", username)
            .put("password", password)
            .toString()
        val result = HttpClient.postJson("$baseUrl/api/auth/login", body)
        val code = result.code
        when (code) {
            in 200..299 -> {
                // A missing token, role, userId or username throws a JSONException that the
                // generic catch reports; an absent sessionVersion becomes -1.
                val j = JSONObject(result.body)
                Result.success(
                    LoginResponse(
                        j.getString("token"),
                        j.getString("role"),
                        j.getInt("userId"),
                        j.getString("username"),
                        j.optInt("sessionVersion", -1),
                    )
                )
            }
            401 -> Result.failure(Exception("Credenziali non valide"))
            400 -> Result.failure(Exception("Richiesta non valida"))
            else -> Result.failure(Exception("Errore server (HTTP ${result.code})"))
        }
    } catch (e: CancellationException) {
        // Rethrown so that cancellation propagates instead of being reported as a connection
        // failure.
        throw e
    } catch (e: Exception) {
        // This catch also receives JSON parse errors from the 2xx branch, so a malformed body is
        // reported with this message.
        Result.failure(Exception("Impossibile contattare il server: ${e.message}"))
    }
}
