package com.torronex.app.ui.home

import android.content.Context
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.torronex.app.R
import com.torronex.app.data.WorkOrderRepository
import com.torronex.app.data.model.StaffMachine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Button slot for creating a work request from manual data. */
private class ManualRequestDialog3(
    private val onCreated: (Int) -> Unit,
    private val createdId: MutableState<Int?>,
    private val selected: MutableState<StaffMachine?>,
    private val description: MutableState<String>,
    private val email: MutableState<String>,
    private val phone: MutableState<String>,
    private val error: MutableState<String?>,
    private val context: Context,
    private val busy: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val repository: WorkOrderRepository,
    private val token: String,
    private val code: MutableState<String>,
    private val available: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
            // Once a request exists, the button opens it instead of creating another one.
            if (createdId.value != null) {
                TextButton(onClick = { onCreated(createdId.value!!) }) { workOrderToolsLambda8() }
            } else {
                Button(
                    onClick = {
                        if (selected.value == null ||
                            description.value.isBlank() ||
                            (email.value.isBlank() && phone.value.isBlank())
                        ) {
                            error.value = context.getString(R.string.work_manual_required)
                            return@Button
                        }
                        busy.value = true
                        error.value = null
                        scope.launch {
                            // The finally block clears busy even when create throws or the
                            // coroutine is cancelled, so the button is re-enabled.
                            try {
                                // Field values are read when the coroutine runs, not when the
                                // button was clicked.
                                val result = repository.create(
                                    token,
                                    selected.value!!.serial,
                                    code.value,
                                    description.value,
                                    email.value,
                                    phone.value,
                                    available.value,
                                )
                                // A stored id switches this slot to the TextButton on the next
                                // recomposition.
                                result.onSuccess { created -> createdId.value = created }
                                result.onFailure { error.value = workOrderError(context, it) }
                            } finally {
                                busy.value = false
                            }
                        }
                    },
                    enabled = !busy.value,
                ) { workOrderToolsLambda9() }
            }

    }
}
