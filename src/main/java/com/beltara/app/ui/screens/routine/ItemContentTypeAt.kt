/*
 * Maps a list index to the content type of the item at that index.
 */
package com.beltara.app.ui.screens.routine

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = this.contentType.invoke(this.items.get(index))
}
