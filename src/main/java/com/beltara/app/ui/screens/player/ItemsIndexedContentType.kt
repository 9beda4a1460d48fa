package com.beltara.app.ui.screens.player

import com.beltara.app.data.remote.TrackDto

/**
 * Maps every index to a null content type after bounds-checking items.
 */
internal class ItemsIndexedContentType(
    val items: List<TrackDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Reads the item only for the index check; rows share no content type.
        items[index]
        return null
    }
}
