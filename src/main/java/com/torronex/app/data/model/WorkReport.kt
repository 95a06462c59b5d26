package com.torronex.app.data.model

/**
 * Every field has a default, so an empty report starts with outcome "resolved" and no feedback or
 * review.
 */
data class WorkReport(
    val cause: String = "",               // causa del problema
    val workDone: String = "",            // lavoro svolto / fix
    val outcome: String = "resolved",
    val customerInstructions: String = "",// istruzioni per il cliente
    val internalNotes: String = "",       // note interne
    val finalizedAt: String = "",
    val technicianName: String = "",
    val feedback: WorkFeedback? = null,
    val review: WorkReview? = null        // validazione dell'admin sul rapporto
)
