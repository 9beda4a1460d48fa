/*
 * Decodes an authentication reply that carries a token string alongside its UserDto.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(
    val token: String,
    val user: UserDto
)
