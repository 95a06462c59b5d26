/*
 * Renders one request as a full-width outlined button. Clicking it stores the request in the
 * shared chosen state and sets open to false, which closes the list.
 */
package com.torronex.app.ui.home

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.torronex.app.data.model.RequestStatus

/** request 하나를 "번호 · 시리얼 · status" OutlinedButton으로 표시. 누르면 선택하고 목록을 닫음. */
@Composable
internal fun StaffRequestItem(
    requests: List<RequestStatus>,
    chosen: MutableState<RequestStatus?>,
    open: MutableState<Boolean>,
    i: Int,
) {
    val request = requests[i]
    // This button has no enabled flag, so unlike the machine row it stays clickable at all times.
    OutlinedButton(
        onClick = {
            chosen.value = request
            open.value = false
        },
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text("${request.requestNumber} · ${request.serial} · ${request.status}")
    }
}
