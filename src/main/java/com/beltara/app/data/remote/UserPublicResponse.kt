/*
 * Wraps UserPublicDto under a "user" key; an absent key yields an all-default DTO.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class UserPublicResponse(
  val user: UserPublicDto = UserPublicDto()
)
