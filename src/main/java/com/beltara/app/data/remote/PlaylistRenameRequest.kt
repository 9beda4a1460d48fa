/*
 * Serializable payload carrying one required name string, which has no default.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PlaylistRenameRequest(val name: String)
