package com.torronex.app.ui.video

/**
 * One in-call chat message; data class equality compares sender, text and mine together.
 */
internal data class ChatMsg(val sender: String, val text: String, val mine: Boolean)
