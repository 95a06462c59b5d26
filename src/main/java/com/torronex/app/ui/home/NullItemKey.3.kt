package com.torronex.app.ui.home

// Default content type for list items: none.
private object NullItemKey : (Any) -> Nothing? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(it: Any): Nothing? = null
}
