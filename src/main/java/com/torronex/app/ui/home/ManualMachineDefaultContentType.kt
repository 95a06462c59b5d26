package com.torronex.app.ui.home

import com.torronex.app.data.model.StaffMachine

/** lazy item 기본 contentType (manual machine) — 항상 null. */
internal object ManualMachineDefaultContentType : (StaffMachine) -> Any? {
    /**
     * Every machine gets null, so all machine items share one content type.
     */
    override fun invoke(machine: StaffMachine): Any? = null
}
