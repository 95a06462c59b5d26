package com.torronex.app.ui.home

// Default content type lookup: every item maps to null.
internal object NullItemContentType : (Any?) -> Nothing? {
    /**
     * Every item yields the same null, so no item is told apart by content type.
     * Returning null for every item puts all items under one content type.
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
