/*
 * Keeps the login session in private preferences. save records the token and user fields, plus the
 * origin taken from Config.baseUrl at save time. read rebuilds a LoginResponse, and staffSession
 * returns a session only when every field passes validation.
 */
package com.torronex.app.core

import android.content.Context
import android.content.SharedPreferences
import com.torronex.app.data.model.LoginResponse

/**
 * Stores the staff session token, role and user details.
 */
class TokenStore(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The default sessionVersion of -1 makes staffSession return null. Config.baseUrl must be set
     * before this call, because the stored origin is copied from it here.
     */
    fun save(token: String, role: String, userId: Int, username: String, sessionVersion: Int = -1) {
        prefs.edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_ROLE, role)
            .putInt(KEY_USER_ID, userId)
            .putString(KEY_USERNAME, username)
            .putString("origin", Config.baseUrl.trimEnd(*charArrayOf()))
            .putInt("session_version", sessionVersion)
            .apply()
    }

    fun save(session: LoginResponse) =
        save(session.token, session.role, session.userId, session.username, session.sessionVersion)

    /** The stored session, or null when no token is stored. */
    fun read(): LoginResponse? {
        // A blank stored token is treated the same as a missing one.
        val token = token()?.takeIf { it.isNotBlank() } ?: return null
        return LoginResponse(
            token = token,
            role = role().orEmpty(),
            userId = prefs.getInt(KEY_USER_ID, 0),
            username = prefs.getString(KEY_USERNAME, "").orEmpty(),
            sessionVersion = prefs.getInt("session_version", -1),
        )
    }

    fun token(): String? = prefs.getString(KEY_TOKEN, null)
    fun role(): String? = prefs.getString(KEY_ROLE, null)

    /**
     * Returns null unless the role is technician or admin, the token is non-blank, the userId is
     * above 0, the version is at least 0 and the origin is a valid HTTPS origin.
     */
    fun staffSession(): StaffSession? {
        val role = role().orEmpty()
        val token = token().orEmpty()
        val userId = prefs.getInt(KEY_USER_ID, 0)
        val version = prefs.getInt("session_version", -1)
        val origin = prefs.getString("origin", "").orEmpty()
        return if (role in listOf("technician", "admin") && token.isNotBlank() && userId > 0 &&
            version >= 0 && validStaffOrigin(origin)
        ) StaffSession(token, role, userId, version, origin) else null
    }

    /**
     * Removes every key, including origin and session_version.
     */
    fun clear() = prefs.edit().clear().apply()

    companion object {
        private const val PREFS = "torronex_session"
        private const val KEY_TOKEN = "token"
        private const val KEY_ROLE = "role"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_USERNAME = "username"
    }
}
