/*
 * Posts a file and a display name as multipart parts and returns the created voice; exceptions
 * reach the caller.
 */
package com.beltara.app.data.repo

import com.beltara.app.data.remote.UserVoiceDto
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Builds the multipart voice upload and sends it.
 */
internal suspend fun uploadVoiceRequest(
    file: File,
    repo: LibraryRepository,
    displayName: String,
): UserVoiceDto {
    // The part is typed audio/wav whatever the file's format.
    val audioPart = MultipartBody.Part.createFormData(
        "audio", file.name, file.asRequestBody("audio/wav".toMediaTypeOrNull()),
    )
    // The display name is sent untrimmed, even when blank.
    return repo.container.api.uploadVoice(
        audioPart,
        displayName.toRequestBody("text/plain".toMediaTypeOrNull()),
    )
}
