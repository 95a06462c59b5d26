/*
 * Pairs a request status with its priority, priority note and hold reason.
 */
package com.torronex.app.data

import com.torronex.app.data.model.RequestStatus

data class SupervisorItem(
    val request: RequestStatus,
    val priority: String,
    val priorityNote: String,
    val holdReason: String,
)
