package com.torronex.app.ui.video

/**
 * File-private; data class equality compares sender, text and mine together.
 */
private data class ChatMsg(val sender: String, val text: String, val mine: Boolean)
