/*
 * Adapts an (index, item) key function into an index-only one over a fixed list.
 */
package com.beltara.app.ui.screens.collection

private class IndexedItemKey(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
