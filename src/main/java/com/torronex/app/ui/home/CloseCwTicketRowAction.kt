package com.torronex.app.ui.home

import com.torronex.app.data.RequestRepository

import kotlin.Result
import kotlin.Unit

/** Closes the CW ticket shown in a ticket row. */
internal fun closeCwTicketRowAction(
    repository: RequestRepository,
    token: String,
    ticketId: Int,
): suspend () -> Result<Unit> = { repository.closeCwTicket(token, ticketId) }
