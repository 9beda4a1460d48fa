package com.beltara.app.ui.screens.offline

import com.beltara.app.data.remote.TrackDto

/**
 * Turns a per-track key function into an index-based key lookup over items.
 */
class OfflineItemKey(
    private val key: (TrackDto) -> Any,
    private val items: List<TrackDto>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
