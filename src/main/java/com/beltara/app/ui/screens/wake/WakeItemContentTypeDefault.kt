/*
 * Gives every item a null content type, whatever the item is.
 */
package com.beltara.app.ui.screens.wake

/** 列表项的默认 contentType：始终为 null。 */
object WakeItemContentTypeDefault : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
