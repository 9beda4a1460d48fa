/*
 * Shows the sleep check-in card on the profile list, reading the streak and today's status from
 * ProfileUiState and calling navToCheckin on tap. Every value is read through uiState.value inside
 * the composable, so the card recomposes when the state changes.
 */
package com.beltara.app.ui.screens.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.SleepCheckinItem(navToCheckin: () -> Unit, uiState: State<ProfileUiState>) {
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(Brush.linearGradient(listOf(Color(0xFF4C2A85), Color(0xFF7C5CFF))))
            .clickable(onClick = navToCheckin)
            .padding(horizontal = 18.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("🔥", style = MaterialTheme.typography.headlineSmall)
        Column(Modifier.weight(1f).padding(start = 14.dp)) {
            Text(
                "已连续 ${uiState.value.sleep?.streak ?: 0} 天",
                style = MaterialTheme.typography.titleMedium,
                color = Color.White,
            )
            Text(
                if (uiState.value.sleep?.checkedToday == true) "今晚已打卡，好梦准时来"
                else "晚安打卡 · 攒一个自己的记录",
                style = MaterialTheme.typography.bodySmall,
                color = Color.White.copy(alpha = 0.82f),
            )
        }
        Text(
            if (uiState.value.sleep?.checkedToday == true) "查看" else "去打卡",
            style = MaterialTheme.typography.labelMedium,
            color = Color(0xFF7C5CFF),
            modifier = Modifier.clip(RoundedCornerShape(999.dp))
                .background(Color.White)
                .padding(horizontal = 14.dp, vertical = 7.dp),
        )
    }
}
