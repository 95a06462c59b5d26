package com.torronex.app.ui.home

internal class ItemContentTypeLookup(
 private val contentType: (Any?) -> Any?,
 private val items: List<Any?>,
) : (Int) -> Any? {
 /**
  * Same lookup as ItemContentType: an index outside items throws.
  * Maps a list index to its item's content type; index must exist.
  */
 override fun invoke(index: Int): Any? = contentType(items[index])
}
