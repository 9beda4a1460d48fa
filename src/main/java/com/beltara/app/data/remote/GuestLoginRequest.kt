/*
 * Serializable guest login body carrying a device id and an optional invite code.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class GuestLoginRequest(
    val deviceId: String,
    val inviteCode: String? = null,
)
