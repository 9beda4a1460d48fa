package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

/** 作品下的一条评论。 */
@Serializable
data class CommentDto(
    val id: Long,
    val userId: Long = 0,
    val nickname: String = "",
    val avatar: String = "",
    val content: String,
    val createdAt: String = "",
)
