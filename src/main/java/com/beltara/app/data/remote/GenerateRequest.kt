package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

/** AI 生成请求；null 字段按服务端默认处理。 */
@Serializable
data class GenerateRequest(
    val type: String,
    val prompt: String,
    val durationSec: Int? = null,
    val voice: String? = null,
    val sound: String? = null,
)
