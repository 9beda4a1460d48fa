/*
 * Holds a user profile decoded by kotlinx.serialization, with identity text, activity counts and
 * follow flags.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload missing any field still decodes, yielding zero, empty
 * text or false.
 */
@Serializable
data class UserProfileDto(
    val id: Long = 0,
    val nickname: String = "",
    val avatar: String = "",
    val bio: String = "",
    val createdAt: String = "",
    val trackCount: Int = 0,
    val favoriteCount: Int = 0,
    val followerCount: Int = 0,
    val followingCount: Int = 0,
    val likesReceived: Int = 0,
    val isFollowing: Boolean = false,
    val isSelf: Boolean = false
)
