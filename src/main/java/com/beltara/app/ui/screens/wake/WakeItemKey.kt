/*
 * The lookup uses items[index], so an index out of range throws instead of giving a null key.
 */
package com.beltara.app.ui.screens.wake

/** 按索引取出列表项，再交给 key 函数。 */
class WakeItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
