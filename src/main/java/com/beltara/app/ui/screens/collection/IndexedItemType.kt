package com.beltara.app.ui.screens.collection

private class IndexedItemType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Every row reports a null content type; an out-of-range index still throws.
     */
    override fun invoke(index: Int): Any? {
        items[index] // item is only looked up; no content type is used
        return null
    }
}
