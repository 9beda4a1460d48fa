/*
 * Holds listening statistics decoded with kotlinx.serialization: totals, a weekly breakdown, top
 * tracks, categories, a streak, day-part figures and a comment.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so any field missing from the input decodes to zero, an empty
 * list, a default DayPartsDto or an empty string.
 */
@Serializable
data class ListeningStatsDto(
    val totalCount: Int = 0,
    val totalSec: Int = 0,
    val week: List<ListenDayDto> = emptyList(),
    val weekSec: Int = 0,
    val topTracks: List<TopTrackDto> = emptyList(),
    val categories: List<ListenCategoryDto> = emptyList(),
    val listenStreak: Int = 0,
    val dayparts: DayPartsDto = DayPartsDto(),
    val comment: String = "",
)
