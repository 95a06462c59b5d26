package com.torronex.app.ui.home

// Default content type for list items: none.
internal val RequestsItemsDefaultContentType = { _: Any? -> null }
