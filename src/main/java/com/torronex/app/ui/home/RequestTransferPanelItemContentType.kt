package com.torronex.app.ui.home

/**
 * Maps an index to contentType(items[index]); the index must lie within items.
 */
internal class RequestTransferPanelItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
