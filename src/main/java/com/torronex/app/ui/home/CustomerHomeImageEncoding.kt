package com.torronex.app.ui.home

import android.content.Context
import android.net.Uri
import android.util.Base64

/**
 * Null when the stream cannot be opened or reading throws.
 */
internal fun encodeImageToBase64(context: Context, uri: Uri): String? = try {
    context.contentResolver.openInputStream(uri)?.use { stream ->
        Base64.encodeToString(stream.readBytes(), Base64.NO_WRAP)
    }
} catch (e: Exception) {
    null
}
