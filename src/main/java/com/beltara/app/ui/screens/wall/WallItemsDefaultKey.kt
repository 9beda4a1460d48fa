package com.beltara.app.ui.screens.wall

/**
 * Every item gets a null key, so the list keeps its default keys based on position.
 */
internal object WallItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(_item: Any?): Nothing? = null
}
