package com.beltara.app.ui.screens.profile

import com.beltara.app.data.remote.TrackDto

internal class PlaylistDetailItemContentType(
    private val items: List<TrackDto>,
) : (Int) -> Any? {
    /**
     * All rows share a null content type; the lookup still bounds-checks index.
     */
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
