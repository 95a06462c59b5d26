/*
 * Draws a lazy list whose first item is the signed-in technician's own card, with the availability
 * switch, the photo and the choose and remove buttons, followed by one card per entry of
 * technicians. Photo uploads and removals both go through photoAction, which runs the repository
 * call in the composition's coroutine scope and shares two flags with the UI: photoBusy disables
 * the photo buttons while a call runs, and photoFailed shows the error line. A successful call
 * only triggers onProfileChanged. The new avatar appears when the caller passes in a refreshed
 * technicians list, from which myAvatar is derived.
 */
package com.torronex.app.ui.home

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.torronex.app.R
import com.torronex.app.data.TechnicianProfileRepository
import com.torronex.app.data.model.TechnicianStatus
import com.torronex.app.ui.common.NetworkImage
import kotlinx.coroutines.launch

/**
 * The technicians tab: this technician's own availability switch and profile photo, then every
 * technician with presence and active count. onProfileChanged reloads the list after the photo
 * changes, so the new avatar shows.
 */
@Composable
fun TechniciansDashboardTab(
    technicians: List<TechnicianStatus>,
    myId: Int,
    available: Boolean,
    onAvailableChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    token: String,
    onProfileChanged: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so the same repository instance is reused across recompositions instead of being
    // rebuilt on each one.
    val profileRepository = remember { TechnicianProfileRepository() }
    var photoBusy by remember { mutableStateOf(false) }
    var photoFailed by remember { mutableStateOf(false) }
    // Found by matching myId in the list. If no entry matches or its avatarUrl is null, this is
    // empty, and both the own photo and the remove button stay hidden.
    val myAvatar = technicians.firstOrNull { it.id == myId }?.avatarUrl.orEmpty()

    // Busy is set and any earlier failure is cleared before the launch, so both photo buttons are
    // already disabled when the call starts. Busy is cleared only after the Result has been
    // handled, whether it succeeded or failed.
    fun photoAction(action: suspend () -> Result<Unit>) {
        photoBusy = true
        photoFailed = false
        scope.launch {
            action().onSuccess { onProfileChanged() }.onFailure { photoFailed = true }
            photoBusy = false
        }
    }

    // GetContent hands back null when the picker is dismissed; then nothing changes and no busy
    // state is set.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        photoAction { profileRepository.savePhoto(token, context.contentResolver, uri) }
    }

    LazyColumn(modifier = modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(stringResource(R.string.tech_my_availability), fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        Switch(checked = available, onCheckedChange = onAvailableChange)
                    }
                    Text(stringResource(R.string.profile_photo_title), fontWeight = FontWeight.Bold)
                    if (myAvatar.isNotBlank()) {
                        NetworkImage(myAvatar, Modifier.size(72.dp).clip(CircleShape), ContentScale.Crop)
                    }
                    Text(stringResource(R.string.profile_photo_visibility), style = MaterialTheme.typography.bodySmall)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        OutlinedButton(onClick = { picker.launch("image/*") }, enabled = !photoBusy) {
                            Text(stringResource(R.string.profile_photo_choose))
                        }
                        // Removal is offered only while a photo is set.
                        if (myAvatar.isNotBlank()) {
                            TextButton(onClick = { photoAction { profileRepository.removePhoto(token) } }, enabled = !photoBusy) {
                                Text(stringResource(R.string.profile_photo_remove))
                            }
                        }
                    }
                    if (photoFailed) Text(stringResource(R.string.profile_photo_error), color = MaterialTheme.colorScheme.error)
                }
            }
        }
        // The key lambda reads each technician's id, and idx indexes technicians directly, so the
        // item count and the lookup use the same list.
        items(technicians.size, key = TechnicianItemKeyAt({ (it as TechnicianStatus).id }, technicians), contentType = TechnicianItemContentTypeDefault) { idx ->
            val tech = technicians[idx]
            Card(modifier = Modifier.fillMaxWidth()) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(14.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A blank avatarUrl leaves the row without an image rather than with an empty
                    // circle.
                    if (tech.avatarUrl.isNotBlank()) {
                        NetworkImage(tech.avatarUrl, Modifier.size(40.dp).clip(CircleShape), ContentScale.Crop)
                    }
                    Column(modifier = Modifier.weight(1f)) {
                        Row {
                            TechnicianActiveCount(tech)
                            // The marker is added only to the row whose id equals myId.
                            if (tech.id == myId) Text(" ${stringResource(R.string.tech_me)}", fontWeight = FontWeight.Bold)
                        }
                        // Being in a call is shown before availability, since a technician in a
                        // call cannot take another one.
                        Text(
                            when {
                                // Offline is checked first, so a technician with online false and
                                // inCall true still reads as offline. An online technician who is
                                // not in a call shows available or busy from the available flag,
                                // and the primary colour is used only for that available case.
                                !tech.online -> stringResource(R.string.tech_offline)
                                tech.inCall -> stringResource(R.string.tech_in_call)
                                tech.available -> stringResource(R.string.tech_online_available)
                                else -> stringResource(R.string.tech_online_busy)
                            },
                            style = MaterialTheme.typography.bodySmall,
                            color = if (tech.online && tech.available && !tech.inCall) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
    }
}
