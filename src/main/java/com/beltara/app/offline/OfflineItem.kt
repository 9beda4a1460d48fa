package com.beltara.app.offline

import com.beltara.app.data.remote.TrackDto
import kotlinx.serialization.Serializable

/** One downloaded track: its metadata + the name of its file. */
@Serializable
data class OfflineItem(
    val track: TrackDto,
    val fileName: String,
    val sizeBytes: Long,
    val downloadedAt: Long,
)
