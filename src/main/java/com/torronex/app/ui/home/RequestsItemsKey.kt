package com.torronex.app.ui.home

// Maps a list index to the key of the item at that index.
internal fun <T> RequestsItemsKey(key: (T) -> Any, items: List<T>): (Int) -> Any = { index: Int ->
            key(items[index])
        }
