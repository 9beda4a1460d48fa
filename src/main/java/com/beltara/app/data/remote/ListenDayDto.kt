/*
 * Serializable per-day record holding date, label, count and sec, where fields missing from the
 * input decode to empty or zero.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ListenDayDto(
    val date: String = "",
    val label: String = "",
    val count: Int = 0,
    val sec: Int = 0,
)
