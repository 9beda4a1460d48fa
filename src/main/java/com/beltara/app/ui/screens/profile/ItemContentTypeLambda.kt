package com.beltara.app.ui.screens.profile

internal class ItemContentTypeLambda(
    private val items: List<Any?>,
) : (Int) -> Any? {
    // No content type: the item is only looked up, the result is always null.
    override fun invoke(i: Int): Any? {
        // Indexing still throws for an out-of-range index, the same as the key lookup.
        items[i]
        return null
    }
}
