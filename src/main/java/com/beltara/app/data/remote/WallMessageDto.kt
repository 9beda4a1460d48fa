package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

/** 晚安墙的一条留言。 */
@Serializable
data class WallMessageDto(
    val id: Long,
    val content: String,
    val nickname: String = "",
    val avatar: String = "",
    val userId: Long = 0,
    val likeCount: Int = 0,
    val isLiked: Boolean = false,
    val createdAt: String = "",
)
