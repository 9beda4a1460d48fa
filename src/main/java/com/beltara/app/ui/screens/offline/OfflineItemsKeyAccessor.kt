/*
 * Turns a per-item key function into an index lookup over a fixed list; an out-of-range index
 * throws.
 */
package com.beltara.app.ui.screens.offline

internal class OfflineItemsKeyAccessor(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
