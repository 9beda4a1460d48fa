/*
 * Decoded acknowledgement flag; a missing ok field decodes as false.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class OkResponse(
    val ok: Boolean = false,
)
