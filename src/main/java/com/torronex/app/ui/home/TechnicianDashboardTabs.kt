/*
 * Draws four tabs in a fixed order whose indices 0 to 3 are both the selection test and the value
 * passed to onTab, so the caller holds the selected index and must map it to the same content
 * order.
 */
package com.torronex.app.ui.home

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.torronex.app.data.model.CwTicketBoard
import com.torronex.app.data.model.RequestStatus

/** Technician-only: Requests / Available / CW Tickets / Closed. */
@Composable
internal fun TechnicianDashboardTabs(
    tab: Int,
    onTab: (Int) -> Unit,
    requests: List<RequestStatus>,
    cwTickets: CwTicketBoard?,
    closedRequests: List<RequestStatus>,
) {
    // Index 0 shows the requests list size, so three requests read "Requests (3)".
    Tab(
        selected = tab == 0,
        onClick = { onTab(0) },
        text = { Text("Requests (${requests.size})") },
    )
    // Index 1 shows no count.
    Tab(
        selected = tab == 1,
        onClick = { onTab(1) },
        text = {
            Text("Available")
        },
    )
    // Counts only the board's pool of open tickets; a board not loaded yet counts 0.
    Tab(
        selected = tab == 2,
        onClick = { onTab(2) },
        text = { Text("CW Tickets (${cwTickets?.pool?.size ?: 0})") },
    )
    // Index 3 counts closedRequests; an empty list reads "Closed (0)".
    Tab(
        selected = tab == 3,
        onClick = { onTab(3) },
        text = { Text("Closed (${closedRequests.size})") },
    )
}
