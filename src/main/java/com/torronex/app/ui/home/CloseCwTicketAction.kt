package com.torronex.app.ui.home

import com.torronex.app.data.RequestRepository

import kotlin.Result
import kotlin.Unit

/** Closes the given CW ticket with the technician's token. */
internal fun closeCwTicketAction(
    repository: RequestRepository,
    token: String,
    ticketId: Int,
): suspend () -> Result<Unit> = { repository.closeCwTicket(token, ticketId) }
