package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

/** 版本信息（缺失字段以默认值解码）。 */
@Serializable
data class VersionInfoDto(
    val versionCode: Int = 0,
    val versionName: String = "",
    val notes: String = "",
    val downloadUrl: String = "",
    val forceUpdate: Boolean = false,
)
