/*
 * Lazy-list item that shows the greeting header for a nickname state.
 */
package com.beltara.app.ui.screens.discover

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.beltara.app.ui.components.GreetingHeader

internal class GreetingItem(
    private val nickname: State<String>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Reading value inside the composable makes this item recompose when the nickname changes.
        GreetingHeader(nickname.value)
    }
}
