/*
 * Produces a lazy-list item key by applying key to each index and its track.
 */
package com.beltara.app.ui.screens.community

import com.beltara.app.data.remote.TrackDto

private class TopicItemKey(
    private val key: (Int, TrackDto) -> Any,
    private val items: List<TrackDto>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
