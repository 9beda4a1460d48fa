/*
 * Wraps a file and text fields into multipart parts, sends them through the repository container's
 * API and returns the created track; exceptions are not caught here.
 */
package com.beltara.app.data.repo

import com.beltara.app.data.remote.TrackDto
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Builds the multipart track upload and sends it. A blank [topic] is left out.
 */
internal suspend fun uploadTrackRequest(
    file: File,
    repo: LibraryRepository,
    title: String,
    type: String,
    text: String,
    topic: String,
): TrackDto {
    // The part is always typed audio/wav under the field name audio, whatever the file holds.
    val audioPart = MultipartBody.Part.createFormData(
        "audio", file.name, file.asRequestBody("audio/wav".toMediaTypeOrNull()),
    )
    // Arguments are positional, so their order must match uploadTrack's parameters; a topic of " a
    // " is sent as "a", while "  " becomes null.
    return repo.container.api.uploadTrack(
        audioPart,
        title.toRequestBody("text/plain".toMediaTypeOrNull()),
        type.toRequestBody("text/plain".toMediaTypeOrNull()),
        "真人录制".toRequestBody("text/plain".toMediaTypeOrNull()),
        text.toRequestBody("text/plain".toMediaTypeOrNull()),
        topic.trim().takeIf { it.isNotBlank() }?.toRequestBody("text/plain".toMediaTypeOrNull()),
    )
}
