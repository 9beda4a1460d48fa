/*
 * Serializable holder for a list of CommentDto; a missing items field decodes as empty.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CommentListResponse(
    val items: List<CommentDto> = emptyList()
)
