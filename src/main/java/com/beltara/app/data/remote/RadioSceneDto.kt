package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

/** 电台场景 DTO */
@Serializable
data class RadioSceneDto(
    val key: String,
    val title: String,
    val subtitle: String = "",
    val gradient: String? = null,
    val icon: String? = null,
)
