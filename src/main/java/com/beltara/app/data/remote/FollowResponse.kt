/*
 * Serializable follow state: a following flag and follower count, which default to false and 0
 * when missing.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class FollowResponse(
    val following: Boolean = false,
    val followerCount: Int = 0,
)
