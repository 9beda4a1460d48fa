/*
 * Builds a lazy list key by passing the index and its TrackDto to key.
 */
package com.beltara.app.ui.screens.profile

import com.beltara.app.data.remote.TrackDto

internal class ListContentItemKey(
    private val key: (Int, TrackDto) -> Any,
    private val items: List<TrackDto>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
