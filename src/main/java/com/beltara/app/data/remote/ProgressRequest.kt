/*
 * Serializable body pairing a track id with a done flag that defaults to true.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ProgressRequest(
    val trackId: Long,
    val done: Boolean = true,
)
