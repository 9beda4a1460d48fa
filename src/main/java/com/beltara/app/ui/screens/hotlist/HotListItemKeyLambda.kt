/*
 * Turns a key function of index and item into an index-only key lookup for lazy lists.
 */
package com.beltara.app.ui.screens.hotlist

import com.beltara.app.data.remote.HotListItemDto

object HotListItemKeyLambda {
    operator fun invoke(
        key: (index: Int, item: HotListItemDto) -> Any,
        items: List<HotListItemDto>,
    ): (index: Int) -> Any = { index -> key(index, items[index]) }
}
