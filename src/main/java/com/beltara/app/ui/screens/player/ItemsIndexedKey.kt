/*
 * Turns a key function of index and track into a one-argument index-to-key lambda for list rows.
 */
package com.beltara.app.ui.screens.player

import com.beltara.app.data.remote.TrackDto

internal class ItemsIndexedKey(
    val key: (Int, TrackDto) -> Any,
    val items: List<TrackDto>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
