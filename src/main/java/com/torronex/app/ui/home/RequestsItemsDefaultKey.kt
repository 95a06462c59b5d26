package com.torronex.app.ui.home

// Default content type for list items: none.
private val RequestsItemsDefaultKey = { _: Any? -> null }
