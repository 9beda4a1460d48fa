/*
 * Renders the most-played section as two heading texts followed by one row per stats.topTracks
 * entry. Each row is ranked by its list position, and a tap plays its track and then opens the
 * player.
 */
package com.beltara.app.ui.screens.listening

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.beltara.app.data.remote.ListeningStatsDto

internal class TopTracksItem(
    private val stats: ListeningStatsDto,
    private val viewModel: ListeningViewModel,
    private val onOpenPlayer: () -> Unit,
) {

    @Composable
    operator fun invoke(self: LazyItemScope) {
        Column() {
            Text(
                "最常听",
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = "你的循环歌单，都在这里",
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f),
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.padding(top = 2.dp),
            )
            Spacer(Modifier.height(10.dp))
            // The rank is the index plus one, so the order of topTracks is taken as the ranking.
            // An empty list leaves only the headings and the spacer.
            stats.topTracks.forEachIndexed { i, tc ->
                val onPlay = {
                    viewModel.playTrack(tc.track)
                    onOpenPlayer()
                }
                TopTrackRow(
                    rank = i + 1,
                    playCount = tc.count,
                    title = tc.track.title,
                    subtitle = tc.track.categoryName ?: "声音",
                    cover = tc.track.categoryKey,
                    coverSeed = tc.track.id.toInt(),
                    onClick = onPlay,
                )
                // This spacer follows every row, the last one included.
                Spacer(Modifier.height(8.dp))
            }
        }
    }
}
