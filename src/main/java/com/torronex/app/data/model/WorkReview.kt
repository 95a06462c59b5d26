package com.torronex.app.data.model

/**
 * Validazione del rapporto di lavoro da parte dell'admin.
 */
data class WorkReview(
    val approved: Boolean,   // true = approvato
    val note: String,        // messaggio per il tecnico
    val adminName: String,
    val at: String
)
