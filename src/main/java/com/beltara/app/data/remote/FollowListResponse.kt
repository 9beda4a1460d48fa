/*
 * Serializable list of FollowUserDto items; a missing items field decodes as an empty list.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class FollowListResponse(
    val items: List<FollowUserDto> = emptyList(),
)
