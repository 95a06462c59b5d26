package com.torronex.app.ui.home

import com.torronex.app.data.model.StaffMachine

/** `key =` 래퍼 — 인덱스로 machine을 찾아 `key(machines[i])`를 반환. */
internal class ManualMachineKeyAt(
    private val key: (StaffMachine) -> Any,
    private val machines: List<StaffMachine>,
) : (Int) -> Any {
    /**
     * i must be within machines, and each returned key should be unique.
     */
    override fun invoke(i: Int): Any = key(machines[i])
}
