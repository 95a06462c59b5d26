package com.torronex.app.ui.home

// Default content type lookup: every item maps to null.
@Suppress("INAPPLICABLE_JVM_NAME")
internal object NullItemKey : (Any?) -> Nothing? {
    /**
     * Every item yields the same null, so no item is told apart by content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
