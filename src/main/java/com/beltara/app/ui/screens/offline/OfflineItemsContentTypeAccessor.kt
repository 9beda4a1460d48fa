/*
 * Turns a per-item content-type function into an index lookup over a fixed list; an out-of-range
 * index throws.
 */
package com.beltara.app.ui.screens.offline

internal class OfflineItemsContentTypeAccessor(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
