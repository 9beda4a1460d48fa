package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

/** 关注/粉丝列表中的一位用户。 */
@Serializable
data class FollowUserDto(
    val id: Long,
    val nickname: String = "",
    val avatar: String = "",
    val bio: String = "",
    val isFollowing: Boolean = false,
    val isMutual: Boolean = false,
    val isSelf: Boolean = false,
)
