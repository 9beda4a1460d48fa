/*
 * Serializable login request with a required code and an optional inviteCode defaulting to null.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

@Serializable data class WechatLoginRequest(
    val code: String,
    val inviteCode: String? = null
)
