/*
 * Serializable holder of four integer day-part counts, each zero when absent.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class DayPartsDto(
    val morning: Int = 0,
    val daytime: Int = 0,
    val evening: Int = 0,
    val night: Int = 0,
)
