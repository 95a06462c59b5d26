/*
 * Renders one machine as a full-width button that writes it into the shared selected state when
 * clicked. The shared busy state disables every row while it is true.
 */
package com.torronex.app.ui.home

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.torronex.app.data.model.StaffMachine

/** machine 하나를 "시리얼 · 라벨" TextButton으로 표시. 누르면 선택되고, busy 동안에는 비활성. */
@Composable
internal fun ManualMachineItem(
    machines: List<StaffMachine>,
    selected: MutableState<StaffMachine?>,
    busy: MutableState<Boolean>,
    i: Int,
) {
    // i must be a valid index into machines, or this throws.
    val machine = machines[i]
    TextButton(
        onClick = { selected.value = machine },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy.value,
    ) {
        Text("${machine.serial} · ${machine.label}")
    }
}
