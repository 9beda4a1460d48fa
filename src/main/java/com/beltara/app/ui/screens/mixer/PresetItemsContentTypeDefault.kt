package com.beltara.app.ui.screens.mixer

/**
 * Returns null for any item, so no content type is derived.
 */
internal object PresetItemsContentTypeDefault: (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
