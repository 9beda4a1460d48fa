/*
 * Serializable feedback payload pairing a category with content; contact and appVersion may be
 * omitted.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackSubmitRequest(
    val category: String,
    val content: String,
    val contact: String = "",
    val appVersion: String = "",
)
