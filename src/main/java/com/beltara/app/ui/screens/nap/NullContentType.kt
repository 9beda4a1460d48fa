package com.beltara.app.ui.screens.nap

/** items 的默认 contentType: 始终返回 null。 */
class NullContentType : (Any?) -> Any? {
    /**
     * Ignores the item, so all items get the same null type.
     */
    override fun invoke(item: Any?): Any? = null
}
