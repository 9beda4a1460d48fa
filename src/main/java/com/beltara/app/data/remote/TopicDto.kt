/*
 * Serializable topic string with its count; missing fields decode as an empty string or zero.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class TopicDto(
    val topic: String = "",
    val count: Int = 0
)
