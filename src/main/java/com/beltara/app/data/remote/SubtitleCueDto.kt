package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

/** 字幕片段 */
@Serializable
data class SubtitleCueDto(
    val text: String,
    val start: Float,
    val end: Float,
)
