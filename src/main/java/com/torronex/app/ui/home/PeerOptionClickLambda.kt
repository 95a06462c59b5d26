package com.torronex.app.ui.home

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class PeerOptionClickLambda(
    private val id: Int,
    private val peerId: MutableIntState,
    private val draft: MutableState<String>,
    private val failed: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        peerId.intValue = id
        draft.value = ""
        failed.value = false
    }
}
