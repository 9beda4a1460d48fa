package com.beltara.app.ui.components

// Maps a list index to the key of the item at that index.
class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * p1 must lie in 0 until items.size, or the lookup throws.
     */
    override fun invoke(p1: Int): Any = key(items[p1])
}
