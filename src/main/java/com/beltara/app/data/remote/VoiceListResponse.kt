package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

/** 用户的声音列表。 */
@Serializable
data class VoiceListResponse(
    val items: List<UserVoiceDto> = emptyList(),
)
