/*
 * Builds the lazy-list item shown when the hot list fails to load: an error message plus a retry
 * action that bumps a shared refresh counter.
 */
package com.beltara.app.ui.screens.hotlist

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.beltara.app.data.remote.HotListResponse
import com.beltara.app.ui.components.ErrorView
import com.beltara.app.util.UiState

object HotListErrorItem {
    /**
     * s must be a UiState.Error, or the cast throws when the item composes. Retry only increments
     * refreshKey, for example from 4 to 5.
     */
    operator fun invoke(s: UiState<HotListResponse>, refreshKey: MutableIntState): @Composable LazyItemScope.() -> Unit =
        {
            ErrorView(
                message = (s as UiState.Error).message,
                onRetry = { refreshKey.intValue = refreshKey.intValue + 1 },
                modifier = Modifier.padding(horizontal = 16.dp),
            )
        }
}
