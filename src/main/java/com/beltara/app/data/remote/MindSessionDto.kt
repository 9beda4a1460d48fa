/*
 * Serializable session record; every field has a default, so absent keys still decode.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MindSessionDto(
    val type: String = "",
    val label: String = "",
    val durationSec: Int = 0,
    val createdAt: String = "",
)
