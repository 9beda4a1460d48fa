/*
 * Turns a per-track content-type function into the index-based lookup a lazy list calls.
 */
package com.beltara.app.ui.screens.offline

import com.beltara.app.data.remote.TrackDto

class OfflineItemContentType(
    private val contentType: (TrackDto) -> Any?,
    private val items: List<TrackDto>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
