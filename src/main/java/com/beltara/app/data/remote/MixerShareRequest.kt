/*
 * Serializable request body that sends a named list of mixer items.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MixerShareRequest(
    val name: String,
    val items: List<MixerItemDto>,
)
