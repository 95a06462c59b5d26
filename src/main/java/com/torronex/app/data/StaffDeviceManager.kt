/*
 * Links a staff login to this device's push token on the server and removes that link when staff
 * leave. signedIn and refreshed both lead into register, which posts the token with a persistent
 * installation id. release cancels the staff notification, clears cached attachments, then deletes
 * the device record and may also log out on the server. Both network paths run on one IO scope
 * under one mutex, so a registration and a release never interleave.
 */
package com.torronex.app.data

import android.app.NotificationManager
import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import com.torronex.app.core.FcmStore
import com.torronex.app.core.SettingsStore
import com.torronex.app.core.StaffSession
import com.torronex.app.core.TokenStore
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

object StaffDeviceManager {
    const val NOTIFICATION_ID = 737001
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the scope and every later launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()

    @Volatile
    private var logoutJob: Job? = null

    suspend fun awaitLogout() {
        logoutJob?.join()
    }

    /**
     * Locking on the object stops two first-time callers from each creating and storing a
     * different id; commit writes before the id is returned.
     */
    fun installationId(context: Context): String = synchronized(this) {
        val prefs = context.getSharedPreferences("torronex_staff_device", Context.MODE_PRIVATE)
        prefs.getString("installation_id", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("installation_id", it).commit()
        }
    }

    fun signedIn(context: Context) {
        val app = context.applicationContext
        val session = TokenStore(app).staffSession() ?: return
        // A cached token is registered at once, without waiting for the Firebase callback below.
        FcmStore.get(app)?.takeIf { it.isNotBlank() }?.let { register(app, session, it) }
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            FcmStore.save(app, token)
            // The fresh token is registered only if the same session is still stored when the
            // callback fires, so a logout in between skips it.
            if (TokenStore(app).staffSession() == session) register(app, session, token)
        }
    }

    fun refreshed(context: Context, token: String) {
        val app = context.applicationContext
        TokenStore(app).staffSession()?.let { register(app, it, token) }
    }

    private fun register(context: Context, session: StaffSession, token: String) {
        scope.launch {
            mutex.withLock {
                // Only register while the session is still current and belongs to the configured server.
                if (TokenStore(context).staffSession() != session) return@withLock
                if (SettingsStore(context).baseUrl().trimEnd('/') != session.origin) return@withLock
                // A failed request is swallowed and not retried.
                runCatching {
                    HttpClient.postJson(
                        "${session.origin}/api/staff/devices",
                        JSONObject()
                            .put("token", token)
                            .put("installationId", installationId(context))
                            .put("serverOrigin", session.origin)
                            .toString(),
                        mapOf("Authorization" to "Bearer ${session.token}"),
                    )
                }
            }
        }
    }

    fun signedOut(context: Context, session: StaffSession?) = release(context, session, revokeAllSessions = true)
    fun signedOutNow(context: Context) = signedOut(context, TokenStore(context).staffSession())
    fun clientMode(context: Context, session: StaffSession?) = release(context, session, revokeAllSessions = false)

    private fun release(context: Context, session: StaffSession?, revokeAllSessions: Boolean) {
        val app = context.applicationContext
        (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTIFICATION_ID)
        // This local cleanup runs even when there is no session to release on the server.
        File(app.cacheDir, "staff-attachments").listFiles()?.filter { it.isFile }?.forEach { it.delete() }
        if (session == null) return
        // Each call replaces logoutJob, so awaitLogout joins only the most recent release.
        logoutJob = scope.launch(start = CoroutineStart.LAZY) {
            mutex.withLock {
                val auth = mapOf("Authorization" to "Bearer ${session.token}")
                runCatching {
                    HttpClient.deleteJson(
                        "${session.origin}/api/staff/devices",
                        JSONObject().put("installationId", installationId(app)).toString(),
                        auth,
                    )
                }
                // clientMode passes false, which removes only the device record, while signedOut
                // also ends the session on the server.
                if (revokeAllSessions) {
                    runCatching { HttpClient.postJson("${session.origin}/api/auth/logout", "{}", auth) }
                }
            }
        }.also { it.start() }
    }
}
