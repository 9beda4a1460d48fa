/*
 * Describes a serializable track record with its text, subtitle cues, category, audio, author and
 * engagement counts.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Only id and title lack defaults, so input missing either fails to decode; any other absent field
 * takes its default, such as type "soundscape" and source "builtin".
 */
@Serializable
data class TrackDto(
    val id: Long,
    val title: String,
    val description: String = "",
    val text: String = "",
    val subtitles: List<SubtitleCueDto> = emptyList(),
    val topic: String = "",
    val type: String = "soundscape",
    val categoryId: Long? = null,
    val categoryName: String? = null,
    val categoryKey: String? = null,
    val audioUrl: String = "",
    val durationSec: Int = 0,
    val source: String = "builtin",
    val isFavorite: Boolean = false,
    val authorId: Long? = null,
    val authorNickname: String? = null,
    val authorAvatar: String? = null,
    val playCount: Int = 0,
    val likeCount: Int = 0,
    val commentCount: Int = 0,
    val isLiked: Boolean = false,
    val createdAt: String = "",
)
