package com.torronex.app.ui.home

import androidx.compose.runtime.MutableState
import com.torronex.app.data.DeviceRepository

private suspend fun registerCustomerDevice(
    deviceRepo: DeviceRepository,
    token: String,
    fcm: String?,
    appVersion: String,
    serial: MutableState<String>,
) {
    // fcm must be non-null here; null throws before register runs.
    deviceRepo.register(token, serial.value, fcm!!, appVersion)
}
