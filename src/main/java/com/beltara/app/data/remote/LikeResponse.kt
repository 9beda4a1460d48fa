/*
 * Serializable like result; neither field has a default, so decoding fails without both.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class LikeResponse(
    val liked: Boolean,
    val likeCount: Int,
)
