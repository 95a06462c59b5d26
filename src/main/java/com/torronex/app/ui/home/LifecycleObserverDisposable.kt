package com.torronex.app.ui.home

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class LifecycleObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    /**
     * Removing the observer when the effect leaves composition stops it from receiving further
     * lifecycle events.
     */
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
