package com.torronex.app.ui.home

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.torronex.app.R
import com.torronex.app.data.RequestRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun uploadCleaningPhoto(
    context: Context,
    repository: RequestRepository,
    token: String,
    uri: Uri,
    uploadingPhoto: MutableState<Boolean>,
    error: MutableState<String?>,
    cleaningPhotos: SnapshotStateList<String>,
) {
    // The whole file is read into memory, so this runs on the IO dispatcher.
    val base64 = withContext(Dispatchers.IO) { encodeImageToBase64(context, uri) }
    // Every exit, including this early return, clears the uploading flag.
    if (base64 == null) {
        uploadingPhoto.value = false
        error.value = context.getString(R.string.photo_read_error)
        return
    }
    // Millisecond suffix, e.g. clean_123.jpg.
    val filename = "clean_${System.currentTimeMillis()}.jpg"
    repository.uploadMedia(token, filename, base64)
        .onSuccess { cleaningPhotos.add(it) }
        .onFailure { error.value = it.message }
    // Cleared after either outcome.
    uploadingPhoto.value = false
}
