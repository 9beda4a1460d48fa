/*
 * Renders the Discover screen's album shelf: a header and caption above a horizontally scrolling
 * row, where each entry is drawn by AlbumItemContent from the full album list and the item's
 * index. AlbumCard draws one fixed-size album tile tinted from the album's gradient colours, and
 * sends card taps and play-icon taps to two separate callbacks.
 */
package com.beltara.app.ui.screens.discover

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NightlightRound
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beltara.app.data.remote.CollectionDto
import com.beltara.app.data.remote.DiscoverResponse
import com.beltara.app.ui.components.SectionHeader
import com.beltara.app.ui.theme.categoryColors

/**
 * Declared on LazyItemScope, so it can only be called from inside an item of a lazy list.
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
            // Keys come from each album's key, which must be unique within data.albums or LazyRow
            // rejects the list; the keys keep item state attached to its album when the list
            // changes. The item value is ignored, and only the index is passed on, together with
            // the whole list and the callbacks.
            itemsIndexed(data.albums, key = { _, a -> a.key }) { index, _ ->
                with(AlbumItemContent(data.albums, navToCollection, viewModel, onOpenPlayer)) { Content(index) }
            }
        }
    }
}

/**
 * One album: the card opens the album by key, the play icon plays all of its nights. The accent is
 * the lighter stop of the album's gradient.
 */
@Composable
internal fun AlbumCard(col: CollectionDto, onOpen: () -> Unit, onPlay: () -> Unit) {
    // last() throws on an empty list, so categoryColors must return at least one colour for every
    // gradient value.
    val accent = categoryColors(col.gradient).last()
    Card(
        onClick = onOpen,
        modifier = Modifier.width(140.dp).height(180.dp),
        shape = RoundedCornerShape(18.dp),
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.BottomStart,
        ) {
            // Drawn first, so it sits behind the icon and the text; it fades from the accent at
            // 35% opacity at the top to the surface colour at the bottom.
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
            // clickable comes after padding and size, so only the 28 dp icon reacts, not its 8 dp
            // margin; a tap there is consumed by the icon and runs onPlay instead of the card's
            // onOpen.
            Icon(
                Icons.Filled.PlayCircle,
                contentDescription = "播放",
                modifier = Modifier.align(Alignment.TopEnd).padding(8.dp).size(28.dp).clickable(onClick = onPlay),
                tint = Color.White,
            )
            // With no alignment of its own, this column takes the outer Box's BottomStart default,
            // which puts the title and subtitle in the lower-left corner of the card.
            Column(modifier = Modifier.padding(10.dp)) {
                // Capped at one line with an ellipsis, so a long title cannot grow the text block
                // inside the fixed 180 dp card.
                Text(
                    col.title,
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
                    // Uses the same accent as the moon icon; unlike the title, it has no line
                    // limit.
                    Text(
                        col.subtitle,
                        color = accent,
                        style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp),
                    )
                }
            }
        }
    }
}
