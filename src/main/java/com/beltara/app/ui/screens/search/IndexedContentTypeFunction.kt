package com.beltara.app.ui.screens.search

import com.beltara.app.data.remote.TrackDto

internal class IndexedContentTypeFunction(
    private val items: List<TrackDto>,
) : Function1<Int, Any?> {
    // Items have no content type; the lookup still goes through the list.
    override fun invoke(index: Int): Any? {
        // Still indexes the list, so an out-of-range index throws here too.
        items[index]
        return null
    }
}
