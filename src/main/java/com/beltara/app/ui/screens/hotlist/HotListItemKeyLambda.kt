package com.beltara.app.ui.screens.hotlist

object HotListItemKeyLambda {
    /**
     * Turns an (index, item) key into an index-only key. Index must be within items.
     */
    operator fun invoke(
        key: (index: Int, item: com.beltara.app.data.remote.HotListItemDto) -> Any,
        items: List<com.beltara.app.data.remote.HotListItemDto>,
    ): (index: Int) -> Any = { index -> key(index, items[index]) }
}
