package com.beltara.app.ui.screens.community

import com.beltara.app.data.remote.TrackDto

private class TopicItemType(
    private val items: List<TrackDto>,
) : (Int) -> Any? {
    // No content type is used; the item is only looked up
    override fun invoke(index: Int): Any? {
        // Throws for an index outside items; the content type is always null.
        items[index]
        return null
    }
}
