/*
 * Renders one entry of the offline list as a row with cover art, a title, a line showing category
 * and size, and a close icon. Tapping the row passes the whole track list, the container, the item
 * and onOpenPlayer to openOfflineTrack. Tapping the icon calls removeOfflineCache with the
 * caller's coroutine scope. The function extends LazyItemScope, so it can only be called from
 * inside a lazy list item.
 */
package com.beltara.app.ui.screens.offline

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.beltara.app.data.remote.TrackDto
import com.beltara.app.di.AppContainer
import com.beltara.app.offline.OfflineItem
import com.beltara.app.ui.components.CoverArt
import com.beltara.app.ui.components.categoryIcon
import kotlinx.coroutines.CoroutineScope

/** One row of the offline list: opens the track on click, the close icon removes its cached copy. */
@Composable
internal fun LazyItemScope.OfflineRow(
    item: OfflineItem,
    track: TrackDto,
    tracks: List<TrackDto>,
    container: AppContainer,
    onOpenPlayer: () -> Unit,
    scope: CoroutineScope,
) {
    // Padding comes after clickable, so the padded margins also respond to taps.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { openOfflineTrack(tracks, container, onOpenPlayer, item) }
            .padding(horizontal = 20.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The cover is built from the TrackDto argument, while the category icon and the texts
        // read item.track.
        CoverArt(
            track,
            Modifier
                .size(44.dp)
                .clip(RoundedCornerShape(12.dp)),
            categoryIcon(item.track.categoryKey),
            18.dp,
        )
        // weight(1f) gives the text column all the leftover width, which keeps the close icon at
        // the end and lets a long title ellipsize.
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(
                item.track.title,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // listOfNotNull drops a null categoryName, leaving only the size. Double division
            // turns bytes into MiB, so 5,242,880 bytes passes 5.0 to formatMb.
            Text(
                listOfNotNull(item.track.categoryName, formatMb(item.sizeBytes / (1024.0 * 1024.0))).joinToString(" · "),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
            )
        }
        // The icon has its own clickable, which takes the tap so the row's open action does not
        // run. Clip before clickable keeps the ripple circular.
        Icon(
            Icons.Filled.Close,
            contentDescription = "删除缓存",
            tint = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.45f),
            modifier = Modifier
                .size(20.dp)
                .clip(CircleShape)
                .clickable { removeOfflineCache(scope, container, item) }
                .padding(2.dp),
        )
    }
}
