/*
 * Holds a support call's id, shop, machine, status and creation time; customerName defaults to
 * empty.
 */
package com.torronex.app.data.model

data class SupportCall(
    val id: Int,
    val shopId: String,
    val machineId: String,
    val status: String,
    val createdAt: String,
    val customerName: String = "",
)
