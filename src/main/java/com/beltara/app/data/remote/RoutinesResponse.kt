/*
 * Wraps the routines list; a missing routines key decodes as an empty list.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class RoutinesResponse(
    val routines: List<RoutineDto> = emptyList()
)
