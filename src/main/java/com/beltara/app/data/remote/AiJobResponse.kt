/*
 * Serializable wrapper around one AI job, returned by both generation and job lookup.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

@Serializable data class AiJobResponse(
    val job: AiJobDto,
)
