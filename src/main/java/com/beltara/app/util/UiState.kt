/*
 * Holds loading, success and error screen states, and formats durations as mm:ss.
 */
package com.beltara.app.util

/** 统一的界面状态：加载中 / 成功 / 错误 */
sealed interface UiState<out T> {
    data object Loading : UiState<Nothing>
    data class Success<T>(val data: T) : UiState<T>
    data class Error(val message: String) : UiState<Nothing>
}

/** 毫秒时长格式化为 mm:ss */
fun formatDuration(ms: Long): String {
    // Minutes don't wrap at 60, so 3,725,000 ms gives 62:05.
    if (ms <= 0) return "00:00"
    val total = ms / 1000
    val min = total / 60
    val sec = total % 60
    return "%02d:%02d".format(min, sec)
}

/** 秒数格式化为 mm:ss */
fun formatSeconds(sec: Int): String = formatDuration(sec * 1000L)
