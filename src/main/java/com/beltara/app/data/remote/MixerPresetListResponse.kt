package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

/** 用户保存的调音方案。 */
@Serializable
data class MixerPresetListResponse(
    val items: List<MixerPresetDto> = emptyList(),
)
