/*
 * Serializable category record holding key, name and count, where fields missing from the input
 * decode to empty or zero.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ListenCategoryDto(
    val key: String = "",
    val name: String = "",
    val count: Int = 0,
)
