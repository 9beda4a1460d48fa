/*
 * Serializable invitee entry; both fields default, so missing keys still decode.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class InviteeDto(
    val nickname: String = "",
    val createdAt: String = "",
)
