/*
 * Serializable invite summary whose fields all have defaults, so absent keys still decode.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class InviteStatsDto(
    val code: String = "",
    val count: Int = 0,
    val invitees: List<InviteeDto> = emptyList(),
)
