/*
 * Renders the message of a failed topic load with a retry whose only effect is incrementing the
 * shared refreshKey counter.
 */
package com.beltara.app.ui.screens.community

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.beltara.app.data.remote.TrackDto
import com.beltara.app.ui.components.ErrorView
import com.beltara.app.util.UiState

/**
 * Error row for the topic list; only valid when tracksState is UiState.Error, otherwise the cast throws.
 */
internal class TopicErrorItem(
    private val tracksState: UiState<List<TrackDto>>,
    private val refreshKey: MutableIntState,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Remembered without keys, so the same retry lambda survives recomposition; the trailing
        // Unit makes it return Unit instead of the incremented Int.
        val retry = remember { { refreshKey.intValue++; Unit } }
        ErrorView(message = (tracksState as UiState.Error).message, onRetry = retry, modifier = Modifier.padding(horizontal = 16.dp))
    }
}
