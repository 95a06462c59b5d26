package com.torronex.app.ui.home

/**
 * Maps an index to key(items[index]); the index must lie within items.
 */
internal class RequestTransferPanelItemKey<T>(
    private val key: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
