/*
 * Turns a per-item content-type function into a lookup by index; an index outside items throws.
 */
package com.beltara.app.ui.screens.discover

/** 按下标取对应条目的内容类型 */
internal class ItemContentTypeLookup(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
