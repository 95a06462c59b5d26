package com.torronex.app.ui.home

import com.torronex.app.data.RequestRepository

import kotlin.Result
import kotlin.Unit

/** Reports the technician's availability. */
internal fun setPresenceAction(
    repository: RequestRepository,
    token: String,
    value: Boolean,
): suspend () -> Result<Unit> = { repository.presence(token, value) }
