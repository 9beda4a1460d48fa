package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

/** 点赞后的状态与点赞数。 */
@Serializable
data class WallLikeResponse(
    val liked: Boolean,
    val likeCount: Int,
)
