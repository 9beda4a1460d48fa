/*
 * Serializable sleep record of four text fields, each defaulted when absent.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SleepRecordDto(
    val date: String = "",
    val mood: String = "",
    val note: String = "",
    val time: String = "",
)
