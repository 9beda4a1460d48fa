/*
 * Turns a content-type lambda over items into an index-based lookup by applying it to
 * items[index].
 */
package com.beltara.app.ui.screens.community

class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
