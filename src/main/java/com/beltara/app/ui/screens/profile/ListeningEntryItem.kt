/*
 * Builds a tappable profile card that opens the listening screen. ListeningEntryItem is a
 * LazyItemScope extension, so it can only be called inside a lazy list item, and it just forwards
 * to ListeningEntryCard, which holds the layout and can be used anywhere in the module.
 */
package com.beltara.app.ui.screens.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.ListeningEntryItem(navToListening: () -> Unit) {
    ListeningEntryCard(navToListening)
}

/** 聆听报告入口卡。 */
@Composable
internal fun ListeningEntryCard(navToListening: () -> Unit) {
    // Clip comes before background and clickable, so the fill and touch ripple stay inside the
    // rounded corners, and padding comes last so the whole card takes taps.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(MaterialTheme.colorScheme.surface)
            .clickable(onClick = navToListening).padding(horizontal = 18.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Insights, contentDescription = null, tint = Color(0xFF5B9BD5))
        // weight(1f) lets the text take the leftover width, pushing the trailing label to the
        // right edge.
        Column(Modifier.weight(1f).padding(start = 14.dp)) {
            Text("聆听报告", style = MaterialTheme.typography.titleSmall)
            Text("这一周你听了什么、在什么时候听", style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.65f))
        }
        Text("查看 ›", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
    }
}
