/*
 * Turns the current ProfileUiState into achievements, shows a title with an unlocked-of-total
 * counter, and lays the achievements out as badges in a horizontal lazy row.
 */
package com.beltara.app.ui.screens.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Keeping the State, not a snapshot, means reading ui.value in Content makes it recompose when the
 * profile state changes.
 */
internal class AchievementsColumn(
    private val ui: State<ProfileUiState>
) {
    @Composable
    fun LazyItemScope.Content() {
        val achievements = rememberAchievements(ui.value)
        // With 3 of 8 unlocked the counter reads 3/8; an empty list gives 0/0 and an empty row.
        val unlockedCount = achievements.count { it.unlocked }
        val totalCount = achievements.size
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weight 1f lets the title take the free width, pushing the counter to the row's
                // end.
                Text("我的成就", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                Text("已点亮 $unlockedCount/$totalCount", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
            }
            Spacer(Modifier.height(10.dp))
            LazyRow(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                items(achievements.size) { index -> BadgeItem(achievements[index]) }
            }
        }
    }
}
