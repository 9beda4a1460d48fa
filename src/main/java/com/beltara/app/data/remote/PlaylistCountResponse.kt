/*
 * Serializable reply with a success flag and track count; absent fields decode as true and zero.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PlaylistCountResponse(
    val ok: Boolean = true,
    val trackCount: Int = 0
)
