package com.beltara.app.ui.screens.mixer

/**
 * Returns null whatever the item, so it supplies no content type.
 */
internal object MyPresetItemsContentTypeDefault: (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
