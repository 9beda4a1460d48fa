/*
 * Serializable payload carrying only a playlist name string.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PlaylistCreateRequest(val name: String)
