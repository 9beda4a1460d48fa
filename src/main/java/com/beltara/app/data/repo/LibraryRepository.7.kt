package com.beltara.app.data.repo

import com.beltara.app.data.remote.CheckinRequest
import com.beltara.app.data.remote.CheckinResponse
import com.beltara.app.data.remote.CreateVoiceDesignRequest
import com.beltara.app.data.remote.ProgressRequest
import com.beltara.app.data.remote.TrackDto
import com.beltara.app.data.remote.UserVoiceDto
import com.beltara.app.di.AppContainer
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File

/**
 * Wraps container.api calls in Result through apiCall; only sleepCheckin also writes settings.
 */
class LibraryRepository(private val container: AppContainer) {
    // ---- Sleep checkin ----
    suspend fun sleepCheckin(mood: String, note: String): Result<CheckinResponse> {
        val r = apiCall { container.api.sleepCheckin(CheckinRequest(mood, note)) }
        // The stored date comes from the server's record rather than the device clock, and is
        // saved only on success, so getOrThrow cannot throw here.
        if (r.isSuccess) container.settings.setLastCheckinDate(r.getOrThrow().record.date)
        return r
    }

    // ---- collections ----
    // Failures are swallowed; progress reporting is best effort.
    suspend fun markCollectionProgress(key: String, trackId: Long, done: Boolean = true) {
        runCatching { container.api.collectionProgress(key, ProgressRequest(trackId, done)) }
    }

    // ---- user voices ----
    suspend fun userVoices(): Result<List<UserVoiceDto>> = apiCall { container.api.voices().items }

    suspend fun uploadVoice(file: File, name: String): Result<UserVoiceDto> = apiCall {
        // The form part is named "file" and keeps the local file name.
        val part = MultipartBody.Part.createFormData("file", file.name, file.asRequestBody("audio/*".toMediaTypeOrNull()))
        container.api.uploadVoice(part, name.toRequestBody("text/plain".toMediaTypeOrNull()))
    }

    /**
     * The trailing Unit fixes the result type to Unit whatever deleteVoice itself returns.
     */
    suspend fun deleteVoice(id: Long): Result<Unit> = apiCall { container.api.deleteVoice(id); Unit }

    // ---- user tracks ----
    suspend fun uploadTrack(file: File, title: String, type: String = "voice", text: String = "", topic: String = ""): Result<TrackDto> =
        apiCall {
            // Empty text and topic defaults are still sent as empty text/plain parts, not left
            // out.
            val plain = "text/plain".toMediaTypeOrNull()
            val part = MultipartBody.Part.createFormData("file", file.name, file.asRequestBody("audio/*".toMediaTypeOrNull()))
            container.api.uploadTrack(
                part,
                title.toRequestBody(plain),
                type.toRequestBody(plain),
                text.toRequestBody(plain),
                topic.toRequestBody(plain)
            )
        }

    /** Voice DESIGN: creates a user voice from a name and a timbre description. */
    suspend fun createVoiceDesign(name: String, design: String): Result<UserVoiceDto> =
        apiCall { container.api.createVoiceDesign(CreateVoiceDesignRequest(name, design)) }
}
