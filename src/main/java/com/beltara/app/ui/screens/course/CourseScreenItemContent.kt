/*
 * Renders one numbered day row of a course, marking it done or today from the collection's
 * finished track ids, and wiring taps to start playback from that day or toggle its completion.
 */
package com.beltara.app.ui.screens.course

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import com.beltara.app.data.remote.CollectionDto
import com.beltara.app.data.remote.TrackDto
import com.beltara.app.ui.screens.collection.CollectionUiState
import com.beltara.app.ui.screens.collection.CollectionViewModel
import com.beltara.app.util.formatSeconds

@Composable
internal fun LazyItemScope.CourseScreenItemContent(
    items: List<TrackDto>,
    index: Int,
    data: CollectionDto,
    viewModel: CollectionViewModel,
    onOpenPlayer: () -> Unit,
    uiDelegate: State<CollectionUiState>,
) {
    val item = items[index]
    val uiState by uiDelegate
    // Done status only shows when logged in; signed out, every row reads as not done and has no
    // toggle.
    val done = uiState.loggedIn && data.doneTrackIds.contains(item.id)
    // 第一个未完成的课时即为今天要学的，全部完成时为 -1
    val todayIndex = data.tracks.indexOfFirst { !data.doneTrackIds.contains(it.id) }
    // Example: tracks a, b, c with only a done gives todayIndex 1, so just the second row is
    // today; with all done, -1 matches no row.
    val today = uiState.loggedIn && index == todayIndex
    DayRow(
        dayNumber = index + 1,
        title = item.title,
        subtitle = listOfNotNull(item.categoryName, formatSeconds(item.durationSec))
            .joinToString(" · "),
        isToday = today,
        done = done,
        showToggle = uiState.loggedIn,
        onClick = {
            viewModel.playFrom(data.tracks, index)
            onOpenPlayer()
        },
        onToggle = { viewModel.toggleDone(item) },
    )
}
