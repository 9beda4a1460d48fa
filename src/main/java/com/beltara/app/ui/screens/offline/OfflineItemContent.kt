/*
 * Draws one row of the offline caching list. OfflineItemContent acts as the lazy-list item lambda:
 * it takes the track at the given index, looks up that track's progress in the shared map state
 * and passes both to DownloadingRow. Because progressMap.value is read during composition, each
 * row is tied to that state and recomposes when the map is replaced. DownloadingRow lays a
 * progress ring over the cover art and shows the title above a status line chosen from the
 * progress.
 */
package com.beltara.app.ui.screens.offline

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.beltara.app.data.remote.TrackDto
import com.beltara.app.ui.components.CoverArt
import com.beltara.app.ui.components.categoryIcon

// Row for a track that is queued or being cached for offline playback.
class OfflineItemContent(
    private val items: List<TrackDto>,
    private val progressMap: State<Map<Long, Float>>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, so the list's item count has to match items.size or
        // this lookup throws.
        val t = items[index]
        // Tracks without a progress entry are still waiting in the queue.
        val p = progressMap.value[t.id] ?: 0f
        DownloadingRow(t, p)
    }
}

/** 正在缓存的一行：封面外圈是进度环，p 为 0..1。 */
@Composable
internal fun DownloadingRow(t: TrackDto, p: Float) {
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(enabled = false, onClick = {})
                .padding(horizontal = 20.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Cover and ring share the same 44dp box. The ring is the later child, so it draws on
            // top, and its transparent track leaves only the filled arc showing over the cover.
            Box(Modifier.size(44.dp), contentAlignment = Alignment.Center) {
                CoverArt(
                    track = t,
                    modifier = Modifier.size(44.dp).clip(RoundedCornerShape(12.dp)),
                    vector = categoryIcon(t.categoryKey), size = 18.dp
                )
                CircularProgressIndicator(
                    progress = { p }, modifier = Modifier.size(44.dp),
                    color = MaterialTheme.colorScheme.secondary,
                    strokeWidth = 2.dp, trackColor = Color.Transparent
                )
            }
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                Text(t.title, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleSmall)
                // The percentage is truncated, not rounded: p = 0.456 shows 45%, and any p above
                // zero but under 0.01 shows 0% rather than the queued label.
                Text(
                    if (p > 0f) "缓存中 ${(p*100).toInt()}%" else "排队中…",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.secondary
                )
            }
        }
}
