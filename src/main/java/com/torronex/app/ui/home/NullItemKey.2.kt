package com.torronex.app.ui.home

// Default content type for lazy list items: every item maps to null.
object NullItemKey : (Any?) -> Nothing? {
    /**
     * Returning null for every item puts all items under one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
