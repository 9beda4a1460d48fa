package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

/**
 * AI 异步任务 DTO。
 *
 * 任务初始状态为 "pending"；生成的 Track 数据从 AiJobDto.track 获取。
 */
@Serializable
data class AiJobDto(
    val id: String,
    val type: String,
    val prompt: String,
    val status: String = "pending",
    val track: TrackDto? = null,     // 生成的 Track，可能为空
    val error: String? = null,       // 错误信息，可能为空
    val createdAt: String = "",
    val updatedAt: String = "",
)
