package com.beltara.app.ui.screens.community

import com.beltara.app.data.remote.TrackDto

private class FeedItemContentType(private val items: List<TrackDto>) : (Int) -> Any? {
    // Items have no content type of their own.
    override fun invoke(index: Int): Any? {
        items[index]
        // Null puts every feed item in one shared content type.
        return null
    }
}
