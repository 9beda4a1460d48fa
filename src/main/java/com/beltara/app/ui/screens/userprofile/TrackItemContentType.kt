package com.beltara.app.ui.screens.userprofile

import com.beltara.app.data.remote.TrackDto

/** Lazy list content type for [items]; always null. */
private class TrackItemContentType(private val items: List<TrackDto>) : (Int) -> Any? {
    /**
     * Like the key, this reads items[index], so an index outside items throws before null is
     * returned.
     */
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
