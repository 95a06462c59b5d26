package com.torronex.app.ui.home

internal class ItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * key must return a non-null value for each item, and index must be within items.
     * Index must fall inside items, otherwise the lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
