package com.beltara.app.ui.screens.community

/** 带 index 的列表项 contentType：取出该项后恒为 null。 */
class IndexedItemContentType(private val items: List<Any?>) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        // The lookup keeps the same bounds check as the key, so an out-of-range index throws here
        // too.
        items[index]
        // Returning null puts every item into a single content type.
        return null
    }
}
