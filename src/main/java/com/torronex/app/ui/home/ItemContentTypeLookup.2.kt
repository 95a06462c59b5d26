package com.torronex.app.ui.home

import com.torronex.app.data.model.RequestStatus

private class ItemContentTypeLookup(
    private val contentType: (RequestStatus) -> Any?,
    private val items: List<RequestStatus>,
) : (Int) -> Any? {
    /**
     * Maps a list index to its item's content type; index must exist.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
