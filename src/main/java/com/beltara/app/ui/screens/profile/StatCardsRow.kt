/*
 * Lays out three equal-width stat cards with the counts of favorites, creations and history from
 * ProfileUiState. StatCardsRow reads each list's size and hands it to StatCard, which stacks an
 * icon, the number and a label on a rounded surface. The caller's modifier carries the width
 * weight, so the row decides the sizing and the card decides the look.
 */
package com.beltara.app.ui.screens.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.StatCardsRow(uiState: State<ProfileUiState>) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each card gets weight(1f) from the row scope, so the three split the width left after
        // the two 10 dp gaps equally.
        StatCard("收藏", uiState.value.favorites.size, Icons.Filled.Favorite, Color(0xFFEF6C7A), Modifier.weight(1f))
        StatCard("创作", uiState.value.creations.size, Icons.Filled.AutoAwesome, Color(0xFF9F7AEA), Modifier.weight(1f))
        StatCard("听过", uiState.value.history.size, Icons.Filled.GraphicEq, Color(0xFF5B9BD5), Modifier.weight(1f))
    }
}

/** 统计小卡：图标、数量、名称。 */
@Composable
fun StatCard(label: String, count: Int, icon: ImageVector, color: Color, modifier: Modifier = Modifier) {
    // The caller's modifier is applied first, so its weight sets the card's width before the clip,
    // background and inner padding.
    Column(
        modifier.clip(RoundedCornerShape(18.dp)).background(MaterialTheme.colorScheme.surface).padding(vertical = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(20.dp))
        // The count is shown as is, so an empty list shows 0.
        Text("$count", style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(top = 6.dp))
        Text(label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.65f))
    }
}
