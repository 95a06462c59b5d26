/*
 * Renders a bold heading with the number of assigned tickets, 10 dp below the item above it, as
 * one item of a lazy list.
 */
package com.torronex.app.ui.home

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.torronex.app.R
import com.torronex.app.data.model.CwTicket

@Composable
internal fun LazyItemScope.AssignedTicketsItem(assignedTickets: List<CwTicket>) {
    // Only the list size is used, so an empty list still shows the heading with 0.
    Text(
        stringResource(R.string.tech_cw_assigned, assignedTickets.size),
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(top = 10.dp),
    )
}
