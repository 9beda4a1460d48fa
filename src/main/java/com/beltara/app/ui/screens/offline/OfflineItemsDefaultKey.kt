/*
 * Key function that ignores its item and always returns null.
 */
package com.beltara.app.ui.screens.offline

internal object OfflineItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
