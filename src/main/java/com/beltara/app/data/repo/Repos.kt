package com.beltara.app.data.repo

import com.beltara.app.data.remote.ErrorResponse
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.Json
import retrofit2.HttpException

/**
 * Run [block] and translate network/HTTP failures into a [Result] with a
 * human-readable message.
 *
 * Also parses backend `{"error": "..."}` JSON bodies and surfaces a
 * cleaner message than "HTTP 401 ..." when possible.
 */
suspend fun <T> apiCall(block: suspend () -> T): Result<T> = try {
    Result.success(block())
} catch (e: HttpException) {
    // An unreadable body, missing field or blank error falls back to the HTTP code, e.g. "HTTP
    // 401".
    val msg = runCatching {
        e.response()?.errorBody()?.string()?.let {
            // Unknown keys are ignored so extra fields in an error body still yield the message.
            Json { ignoreUnknownKeys = true }
                .decodeFromString(ErrorResponse.serializer(), it).error
        }
    }.getOrNull()?.takeIf { it.isNotBlank() } ?: "请求失败 (HTTP ${e.code()})"
    Result.failure(RuntimeException(msg))
} catch (e: IOException) {
    Result.failure(RuntimeException("网络连接失败，请检查网络与服务器地址"))
} catch (e: CancellationException) {
    // Cancellation is passed on, so the cancelled caller stops instead of seeing a failure.
    throw e
} catch (e: Exception) {
    Result.failure(RuntimeException(e.message ?: "未知错误"))
}
