/*
 * Quote nested in the daily entry; fields missing from the input decode as empty strings.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class InspireQuoteDto(
    val text: String = "",
    val theme: String = "",
)
