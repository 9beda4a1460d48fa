/*
 * Serializable profile-update body whose nickname and bio are each null unless set.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class UpdateProfileRequest(
    val nickname: String? = null,
    val bio: String? = null
)
