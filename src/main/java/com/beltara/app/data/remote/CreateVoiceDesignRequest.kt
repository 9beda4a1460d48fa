/*
 * Serializable pair of name and design strings; both have no default, so decoding requires both.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CreateVoiceDesignRequest(val name: String, val design: String)
