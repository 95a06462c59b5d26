package com.torronex.app.data.model

/**
 * The read-only ticket board.
 *  - [mapped]: whether a territory is mapped.
 *  - [bridgeOk]: whether the bridge is reachable.
 *  - [assigned] = my tickets; [pool] = unassigned tickets.
 */
data class CwTicketBoard(
    val mapped: Boolean,
    val bridgeOk: Boolean,
    val assigned: List<CwTicket>,
    val pool: List<CwTicket>,
)
