/*
 * Serializable check-in body; when decoding, kotlinx.serialization fills any missing mood or note
 * with its default.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CheckinRequest(
    val mood: String = "",
    val note: String = ""
)
