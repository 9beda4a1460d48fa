package com.beltara.app.ui.screens.wall

/**
 * Every item gets a null content type, so all rows share one.
 */
internal object WallItemsDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(_item: Any?): Nothing? = null
}
