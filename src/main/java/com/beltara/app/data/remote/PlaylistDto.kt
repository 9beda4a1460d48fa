/*
 * Serializable playlist record whose trackCount, createdAt and contains take defaults when missing
 * from input.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PlaylistDto(
    val id: Long,
    val name: String,
    val trackCount: Int = 0,
    val createdAt: String = "",
    val contains: Boolean? = null,
)
