/*
 * A lazy-list item that only draws the search pill, handing it the search navigation lambda.
 */
package com.beltara.app.ui.screens.discover

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** 搜索入口胶囊。 */
internal class SearchPillItem(
    private val navToSearch: () -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() { SearchPill(navToSearch) }
}
