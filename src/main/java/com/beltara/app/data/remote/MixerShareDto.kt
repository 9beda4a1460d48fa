package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

/** 调音分享码。 */
@Serializable
data class MixerShareDto(
    val code: String,
)
