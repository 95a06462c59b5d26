/*
 * Keeps only the latest FCM token in private shared preferences: save overwrites it, and get
 * returns null until a token has been saved.
 */
package com.torronex.app.core

import android.content.Context

/**
 * Persists the latest FCM token.
 */
object FcmStore {
    private const val PREFS = "torronex_fcm"
    private const val KEY = "fcm_token"

    fun save(ctx: Context, token: String) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, token).apply()

    fun get(ctx: Context): String? =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
}
