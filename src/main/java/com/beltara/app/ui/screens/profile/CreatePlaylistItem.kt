/*
 * Draws a full-width outlined row with rounded corners that runs the stored onCreate callback when
 * tapped. Inside the row sit a small tinted square holding a plus icon and a label in the primary
 * color. The class is invoked like a function, so one instance can be built once with its callback
 * and then called to emit the row.
 */
package com.beltara.app.ui.screens.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

internal class CreatePlaylistItem(
    private val onCreate: () -> Unit,
) {
    /**
     * The LazyItemScope parameter matches the receiver that lazy-list item content gets, so an
     * instance can be called from inside such an item.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Modifier order matters here. Clip comes before clickable so the press ripple stays
        // inside the 18dp corners. Padding comes after clickable so the padded area is tappable
        // too.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .border(1.dp, MaterialTheme.colorScheme.onBackground.copy(alpha = 0.22f), RoundedCornerShape(18.dp))
                    .clickable(onClick = onCreate)
                    .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 38dp square with an 8%-alpha onBackground fill, rounded at 11dp, centers the 20dp
            // icon.
            Box(
                contentAlignment = Alignment.Center,
                modifier =
                    Modifier
                        .size(38.dp)
                        .background(MaterialTheme.colorScheme.onBackground.copy(alpha = 0.08f), RoundedCornerShape(11.dp)),
            ) {
                // The null contentDescription makes accessibility services skip the icon and rely
                // on the text label.
                Icon(imageVector = Icons.Filled.Add, contentDescription = null, modifier = Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.primary)
            }
            // The start padding keeps the label 14dp from the icon box.
            Text("新建收藏夹", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.padding(start = 14.dp))
        }
    }
}
