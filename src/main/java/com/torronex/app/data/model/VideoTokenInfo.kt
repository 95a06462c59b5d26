package com.torronex.app.data.model

/**
 * Donnees de connexion a une salle video.
 */
data class VideoTokenInfo(
    val url: String,
    val room: String,
    val token: String,
    val identity: String,
    val mode: String = "video",
    val callId: Int = 0
)
