package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

/** 保存后的调音方案。 */
@Serializable
data class MixerPresetCreatedDto(
    val id: Long,
    val name: String = "",
)
