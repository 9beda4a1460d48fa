package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

/* ── Categories ────────────────────────────────────────────────────────────── */

@Serializable
data class CategoryDto(
    val id: Long,
    val key: String,
    val name: String,
    val description: String = "",
    val trackCount: Int = 0,
)
