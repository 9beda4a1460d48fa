/*
 * Renders one row of a playlist picker in a lazy list. The row at a given index shows a playlist's
 * icon, name and track count, plus a check or add mark taken from the shared membership map.
 * Tapping the row launches a coroutine on the supplied scope that flips that playlist's entry in
 * the map and shows a toast naming the playlist. Because the map is snapshot state, the flip
 * recomposes the row and swaps its trailing icon.
 */
package com.beltara.app.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.beltara.app.data.remote.PlaylistDto
import com.beltara.app.data.remote.TrackDto
import com.beltara.app.di.AppContainer
import com.beltara.app.ui.theme.categoryColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the data shared by every row. The contains map is keyed by playlist id, and rows read and
 * write it by that id.
 */
private class PlaylistItem(
    private val items: List<PlaylistDto>,
    private val contains: SnapshotStateMap<Long, Boolean>,
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val track: TrackDto,
    private val context: Context
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val pl = items[index]
        // A missing id counts as not marked, since null == true is false. For example, an empty
        // map shows every row with the add icon.
        val already = contains[pl.id] == true
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .clickable {
                    // Toggles whether the track is in this playlist
                    scope.launch {
                        // The value of already is captured when the row composes, so the click
                        // acts on the state currently shown. After the flip, recomposition
                        // rebuilds the lambda with the new value.
                        if (already) {
                            contains[pl.id] = false
                            Toast.makeText(context, "已从「${pl.name}」移除", Toast.LENGTH_SHORT).show()
                        } else {
                            contains[pl.id] = true
                            Toast.makeText(context, "已加入「${pl.name}」", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                .padding(horizontal = 6.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A fixed 38dp tile filled with the gradient from categoryColors for "music", which is
            // the same for every row.
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .background(
                        Brush.linearGradient(categoryColors("music")),
                        RoundedCornerShape(11.dp)
                    ),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.Filled.LibraryMusic,
                    contentDescription = null,
                    modifier = Modifier.size(19.dp),
                    tint = Color.White
                )
            }
            // weight(1f) gives the text column the space left between the tile and the trailing
            // icon, so long names are ellipsized instead of pushing the icon out.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    pl.name,
                    style = MaterialTheme.typography.bodyLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Shows trackCount as stored in the playlist. Toggling membership in this row does
                // not change it.
                Text(
                    "${pl.trackCount} 首",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.66f)
                )
            }
            // The trailing icon mirrors already: a check in the primary color when marked, and a
            // dimmed add icon otherwise.
            if (already) {
                Icon(
                    Icons.Filled.Check,
                    contentDescription = "已收藏，点击移除",
                    modifier = Modifier.size(22.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
            } else {
                Icon(
                    Icons.Filled.Add,
                    contentDescription = "加入",
                    modifier = Modifier.size(22.dp),
                    tint = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.55f)
                )
            }
        }
    }
}
