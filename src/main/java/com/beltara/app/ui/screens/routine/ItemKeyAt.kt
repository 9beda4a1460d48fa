/*
 * Maps a list index to the key computed for the item there.
 */
package com.beltara.app.ui.screens.routine

class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = this.key.invoke(this.items.get(index))
}
