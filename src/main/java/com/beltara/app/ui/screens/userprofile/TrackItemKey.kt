package com.beltara.app.ui.screens.userprofile

import com.beltara.app.data.remote.TrackDto

/** Lazy list key for the item at an index of [items]. */
private class TrackItemKey(
    private val key: (Int, TrackDto) -> Any,
    private val items: List<TrackDto>
) : (Int) -> Any {
    /**
     * The index must be within items, or the lookup throws.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
