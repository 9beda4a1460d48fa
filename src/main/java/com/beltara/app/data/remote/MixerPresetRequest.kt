package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

/** 保存调音方案的请求体。 */
@Serializable
data class MixerPresetRequest(
    val name: String,
    val items: List<MixerItemDto>,
)
