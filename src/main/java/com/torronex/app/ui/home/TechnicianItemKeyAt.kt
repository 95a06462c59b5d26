package com.torronex.app.ui.home

// Maps an item index to the key of the item at that position.
internal class TechnicianItemKeyAt(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any> {
    /**
     * An index outside items throws IndexOutOfBoundsException before key runs.
     */
    override fun invoke(it: Int) = key(items[it])
}
