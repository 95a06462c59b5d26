/*
 * Turns a key function on RequestStatus into a lookup by position in items.
 */
package com.torronex.app.ui.home

import com.torronex.app.data.model.RequestStatus

internal class ItemKeyLookup(
    private val key: (RequestStatus) -> Any,
    private val items: List<RequestStatus>,
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
