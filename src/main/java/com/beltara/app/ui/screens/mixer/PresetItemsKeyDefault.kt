package com.beltara.app.ui.screens.mixer

/**
 * Returns null for any item, so no key is derived.
 */
internal object PresetItemsKeyDefault: (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
