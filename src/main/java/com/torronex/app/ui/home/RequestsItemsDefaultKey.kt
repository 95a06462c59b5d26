package com.torronex.app.ui.home

// Default content type for list items: none.
internal val RequestsItemsDefaultKey = { _: Any? -> null }
