/*
 * Turns an (index, track) key function into an index-only one by reading items at that index.
 */
package com.beltara.app.ui.screens.search

import com.beltara.app.data.remote.TrackDto

internal class IndexedKeyFunction(
    private val key: (index: Int, item: TrackDto) -> Any,
    private val items: List<TrackDto>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
