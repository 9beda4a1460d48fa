package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

/** 调音方案：名称与各层声音音量；内置方案 id 为 0。 */
@Serializable
data class MixerPresetDto(
    val id: Long = 0,
    val name: String,
    val items: List<MixerItemDto> = emptyList(),
)
