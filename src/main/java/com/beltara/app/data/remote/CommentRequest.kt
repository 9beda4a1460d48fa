/*
 * Serializable type with one required content string, written as a field named content.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CommentRequest(val content: String)
