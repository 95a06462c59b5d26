/*
 * Turns a per-machine content-type function into one that takes a list position.
 */
package com.torronex.app.ui.home

import com.torronex.app.data.model.StaffMachine

/** `contentType =` 래퍼 — 인덱스로 machine을 찾아 `contentType(machines[i])`를 반환. */
internal class ManualMachineContentTypeAt(
    private val contentType: (StaffMachine) -> Any?,
    private val machines: List<StaffMachine>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // An index outside machines throws IndexOutOfBoundsException.
        return contentType(machines[i])
    }
}
