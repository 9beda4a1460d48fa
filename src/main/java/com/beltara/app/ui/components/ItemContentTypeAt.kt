package com.beltara.app.ui.components

// Maps a list index to the content type of the item at that index.
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * index must lie in 0 until items.size, or the lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
