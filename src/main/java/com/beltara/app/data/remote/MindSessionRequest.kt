/*
 * Serializable session request with a required type; label and durationSec default to empty and
 * zero.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MindSessionRequest(
    val type: String,
    val label: String = "",
    val durationSec: Int = 0
)
