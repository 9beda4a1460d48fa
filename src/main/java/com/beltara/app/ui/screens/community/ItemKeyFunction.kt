/*
 * Turns a key lambda over items into an index-based lookup by applying it to items[index].
 */
package com.beltara.app.ui.screens.community

class ItemKeyFunction(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
