/*
 * Turns a per-item key function into a lookup by index; an index outside items throws.
 */
package com.beltara.app.ui.screens.discover

/** 按下标取对应条目的 key */
internal class ItemKeyLookup(
    private val key: (item: Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
