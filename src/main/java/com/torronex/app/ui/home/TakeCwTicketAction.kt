package com.torronex.app.ui.home

import com.torronex.app.data.RequestRepository

import kotlin.Result
import kotlin.Unit

/** Assigns the given CW ticket to the technician. */
internal fun takeCwTicketAction(
    repository: RequestRepository,
    token: String,
    ticketId: Int,
): suspend () -> Result<Unit> = { repository.takeCwTicket(token, ticketId) }
