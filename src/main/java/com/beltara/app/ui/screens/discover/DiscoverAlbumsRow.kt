package com.beltara.app.ui.screens.discover

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NightlightRound
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beltara.app.data.remote.DiscoverResponse
import com.beltara.app.ui.components.SectionHeader

/**
 * Runs inside a lazy list item. An empty album list still shows the header and subtitle above an
 * empty row.
 */
@Composable
fun LazyItemScope.DiscoverAlbumsRow(
    data: DiscoverResponse,
    navToCollection: (String) -> Unit,
    viewModel: DiscoverViewModel,
    onOpenPlayer: () -> Unit,
) {
    Column {
        SectionHeader("故事专辑")
        Text(
            "同一个系列的睡前故事，一集接一集",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f),
            modifier = Modifier.padding(top = 2.dp),
        )
        Spacer(Modifier.height(10.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Keys must be unique across data.albums, because LazyRow throws on duplicate keys.
            // Stable keys keep each card's state with its album when the list changes.
            items(data.albums, key = { it.key }) { a ->
                val accent = catAccent(a.category)
                val name = personaName(a.persona)
                val albumFirstTrack = a.topTrackId
                // One tap can do two things: navigate when the album has a category, and start
                // playback when its top track is found. With neither, the tap does nothing.
                StepClickCard(
                    onClick = {
                        a.category?.let { navToCollection("COLLECTION/${Uri.encode(it)}") }
                        if (albumFirstTrack != null) {
                            // playAt takes a position in allTargets(), so the album's top track is
                            // first found by id and then turned into its index. If no target has
                            // that id, nothing plays and the player stays closed.
                            viewModel.allTargets()
                                .firstOrNull { t -> t.trackId == albumFirstTrack }?.let { foIdx ->
                                    val idx = viewModel.allTargets().indexOf(foIdx)
                                    viewModel.playAt(idx, featured = false)
                                    // The player opens only after playAt has been called.
                                    onOpenPlayer()
                                }
                        }
                    },
                    modifier = Modifier.width(140.dp),
                ) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.BottomStart,
                    ) {
                        // Drawn first so the text column below paints on top of the gradient,
                        // which fades from the accent colour at 35% alpha to the surface colour.
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(
                                    Brush.verticalGradient(
                                        listOf(
                                            accent.copy(alpha = 0.35f),
                                            MaterialTheme.colorScheme.surface,
                                        ),
                                    ),
                                ),
                        )
                        Column(modifier = Modifier.padding(10.dp)) {
                            // One line with an ellipsis, so long titles fit the fixed 140dp card
                            // width.
                            Text(
                                a.title,
                                color = MaterialTheme.colorScheme.onBackground,
                                style = MaterialTheme.typography.titleSmall,
                                fontWeight = FontWeight.Medium,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            Spacer(Modifier.height(4.dp))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(
                                    Icons.Default.NightlightRound,
                                    "",
                                    Modifier.size(10.dp),
                                    tint = accent,
                                )
                                Spacer(Modifier.width(3.dp))
                                Text(
                                    name,
                                    color = accent,
                                    style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp),
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
