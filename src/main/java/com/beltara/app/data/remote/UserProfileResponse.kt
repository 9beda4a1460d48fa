/*
 * Wraps a profile under a "user" key; an absent key decodes to UserProfileDto().
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class UserProfileResponse(
  val user: UserProfileDto = UserProfileDto()
)
