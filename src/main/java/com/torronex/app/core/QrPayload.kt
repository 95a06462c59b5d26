package com.torronex.app.core

import org.json.JSONObject

/**
 * The fields scanned from a machine/room QR code.
 */
data class QrPayload(val shopId: String, val machineId: String) {
    companion object {
        /**
         * Accepts either a JSON object (`{"shopId":"X","machineId":"Y"}`) or
         * `key=value` pairs. Values are trimmed. Returns null when either
         * required field is missing or empty.
         */
        fun parse(raw: String): QrPayload? {
            val text = raw.trim()
            if (text.isEmpty()) return null

            // JSON object form; falls through to the pair form when unusable.
            if (text.startsWith("{")) {
                runCatching {
                    val obj = JSONObject(text)
                    val shop = obj.optString("shopId").trim()
                    val machine = obj.optString("machineId").trim()
                    if (shop.isNotEmpty() && machine.isNotEmpty()) return QrPayload(shop, machine)
                }
            }

            // Pair form: read shopId/machineId from key=value parts.
            val pairs = text.split(*charArrayOf())
                .mapNotNull { part ->
                    val eq = part.indexOf('=')
                    if (eq <= 0) null else part.substring(0, eq).trim() to part.substring(eq + 1).trim()
                }
                .toMap()

            val shop = pairs["shopId"].orEmpty()
            val machine = pairs["machineId"].orEmpty()
            return if (shop.isNotEmpty() && machine.isNotEmpty()) QrPayload(shop, machine) else null
        }
    }
}
