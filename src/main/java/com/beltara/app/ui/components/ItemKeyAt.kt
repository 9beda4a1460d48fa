package com.beltara.app.ui.components

// Maps a list index to the key of the item at that index.
class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * index must lie in 0 until items.size, or the lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
