package com.torronex.app.ui.home

import androidx.compose.runtime.MutableState
import com.torronex.app.data.RequestRepository

private suspend fun sendMismatchReport(
    repository: RequestRepository,
    token: String,
    serial: MutableState<String>,
    mismatchSent: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // mismatchSent turns true only on success; a failure leaves it unchanged and stores the
    // message.
    repository.reportCwMismatch(token, serial.value)
        .onSuccess { mismatchSent.value = true }
        .onFailure { error.value = it.message }
}
