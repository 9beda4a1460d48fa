/*
 * Wraps a list of CategoryDto items, and a missing items field decodes to an empty list.
 */
package com.beltara.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CategoryListResponse(
    val items: List<CategoryDto> = emptyList(),
)
