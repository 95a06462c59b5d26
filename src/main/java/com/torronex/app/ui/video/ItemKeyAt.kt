package com.torronex.app.ui.video

private class ItemKeyAt(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>
) : Function1<Int, Any> {
    /**
     * The index must lie within items; otherwise this throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
