package com.beltara.app.ui.screens.offline

import com.beltara.app.data.remote.TrackDto

// Default content type: every item shares the same (null) type.
object OfflineItemNoContentType : (TrackDto) -> Any? {
    /**
     * Null for every item puts all rows in one shared reuse pool.
     */
    override fun invoke(item: TrackDto): Any? = null
}
