/*
 * Draws one Text inside a Row: the technician's name, a middle dot, then the tech_active_count
 * string formatted with activeCount.
 */
package com.torronex.app.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.torronex.app.R

@Composable
internal fun RowScope.TechnicianActiveCount(tech: com.torronex.app.data.model.TechnicianStatus) {
    Text("${tech.name} · ${stringResource(R.string.tech_active_count, tech.activeCount)}")
}
