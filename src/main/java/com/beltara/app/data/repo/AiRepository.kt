/*
 * Wraps the AI generation API in Result values. generate submits a job through apiCall, getJob
 * refetches one job by id, and generateAndWait chains them, polling the same job id until it
 * reaches a terminal status or its time budget runs out.
 */
package com.beltara.app.data.repo

import com.beltara.app.data.remote.AiJobDto
import com.beltara.app.data.remote.GenerateRequest
import com.beltara.app.di.AppContainer
import kotlinx.coroutines.delay

class AiRepository(private val container: AppContainer) {

    /**
     * Blank or null voice and sound values are both sent as null.
     */
    suspend fun generate(type: String, prompt: String, durationSec: Int?, voice: String? = null, sound: String? = null): Result<AiJobDto> =
        apiCall { container.api.generate(GenerateRequest(type, prompt, durationSec, voice.takeIf { it?.isNotBlank() == true }, sound.takeIf { it?.isNotBlank() == true })).job }

    suspend fun getJob(id: String): Result<AiJobDto> =
        apiCall { container.api.getJob(id).job }

    // 轮询任务直到终态
    suspend fun generateAndWait(type: String, prompt: String, durationSec: Int? = null, voice: String? = null, sound: String? = null, timeoutMs: Long = 240_000): Result<AiJobDto> {
        val created = generate(type, prompt, durationSec, voice, sound)
        // A failed submission is passed on with its original exception, and no polling starts.
        if (created.isFailure) return Result.failure(created.exceptionOrNull()!!)
        var job = created.getOrThrow()
        val start = System.currentTimeMillis()
        // The clock starts after submission. With the default 240000 ms and a 1500 ms delay, the
        // loop makes at most about 160 polls, and fewer when requests are slow.
        while (System.currentTimeMillis() - start < timeoutMs) {
            // The status is checked before each delay, so a job that is already finished returns
            // at once. A "failed" job still comes back as a success Result, so callers must check
            // its status.
            if (job.status == "completed" || job.status == "failed") return Result.success(job)
            delay(1500)
            // Any single failed poll ends the whole wait with that error.
            job = getJob(job.id).getOrElse { return Result.failure(it) }
        }
        return Result.failure(RuntimeException("生成超时，请稍后在任务中查看"))
    }
}
