/*
 * Defines a kotlinx-serializable user record that maps to and from remote JSON.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Only id, email and nickname are required, and absent fields take their defaults, so a missing
 * provider becomes "email".
 */
@Serializable
data class UserDto(
    val id: Long,
    val email: String,
    val nickname: String,
    val createdAt: String = "",
    val avatar: String = "",
    val bio: String = "",
    val inviteCode: String? = null,
    val provider: String = "email"
)
