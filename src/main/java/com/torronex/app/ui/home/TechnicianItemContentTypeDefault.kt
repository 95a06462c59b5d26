package com.torronex.app.ui.home

// Default content type for list items: none.
internal object TechnicianItemContentTypeDefault : Function1<Any?, Nothing?> {
    /**
     * Returns null for every item, whatever its value.
     */
    override fun invoke(it: Any?) = null
}
