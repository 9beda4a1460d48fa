package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

/** 晚安墙发帖请求体。 */
@Serializable
data class WallPostRequest(
    val content: String,
)
