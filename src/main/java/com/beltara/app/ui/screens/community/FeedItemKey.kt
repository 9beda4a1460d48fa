/*
 * Turns a key function of index and track into one of index alone.
 */
package com.beltara.app.ui.screens.community

import com.beltara.app.data.remote.TrackDto

private class FeedItemKey(
    private val key: (Int, TrackDto) -> Any,
    private val items: List<TrackDto>,
) : (Int) -> Any {
    /**
     * An index outside items throws.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
