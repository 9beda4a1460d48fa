/*
 * Serializable reply with a done flag and count; a missing total decodes as 0.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ProgressResponse(
    val done: Boolean,
    val doneCount: Int,
    val total: Int = 0,
)
