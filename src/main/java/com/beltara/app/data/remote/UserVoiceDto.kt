package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

/** 用户自己的声音。 */
@Serializable
data class UserVoiceDto(
    val id: Long,
    val name: String,
    val kind: String = "clone",
    val audioUrl: String = "",
    val durationSec: Int = 0,
    val createdAt: String = "",
)
