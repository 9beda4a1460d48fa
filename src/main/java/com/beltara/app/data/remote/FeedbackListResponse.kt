/*
 * Wraps feedback entries; a missing items field decodes to an empty list.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackListResponse(
    val items: List<FeedbackDto> = emptyList(),
)
