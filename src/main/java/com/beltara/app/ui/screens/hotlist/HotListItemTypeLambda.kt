/*
 * Supplies a content-type lookup that always returns null after reading items[index], so an
 * out-of-range index throws.
 */
package com.beltara.app.ui.screens.hotlist

import com.beltara.app.data.remote.HotListItemDto

object HotListItemTypeLambda {
    // Rows carry no content type
    operator fun invoke(items: List<HotListItemDto>): (index: Int) -> Any? = { index ->
        items[index]
        null
    }
}
