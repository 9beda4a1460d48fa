/*
 * Holds one feedback entry for kotlinx serialization.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Only id is required when decoding; absent fields take their defaults.
 */
@Serializable
data class FeedbackDto(
    val id: Long,
    val category: String = "feature",
    val content: String = "",
    val status: String = "new",
    val tags: List<String> = emptyList(),
    val reply: String = "",
    val createdAt: String = "",
    val updatedAt: String = "",
)
