/*
 * Serializable public user fields; absent keys decode as 0L or empty strings.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class UserPublicDto(
  val id: Long = 0L,
  val nickname: String = "",
  val avatar: String = "",
  val bio: String = "",
  val createdAt: String = ""
)
