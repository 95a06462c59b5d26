package com.torronex.app.data

/**
 * The supervisor view: the filtered requests, a one-line summary of counts, whether the server cut
 * the list short, and the technicians as id to label pairs.
 */
data class SupervisorSnapshot(
    val items: List<SupervisorItem>,
    val summary: String,
    val truncated: Boolean,
    val technicians: List<Pair<Int, String>>,
)
