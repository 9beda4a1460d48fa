/*
 * Decoded error body whose single error field defaults when absent from the payload.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ErrorResponse(
    val error: String = ""
)
