package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

/** 电台场景列表响应 */
@Serializable
data class RadioScenesResponse(val scenes: List<RadioSceneDto> = emptyList())
