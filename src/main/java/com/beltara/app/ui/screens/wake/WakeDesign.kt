/*
 * Gives the wake-alarm screens a small white-on-dark design kit: a color object, a text-style
 * object, and composables for text, spacing, cards, switches, ghost buttons, labels and pill
 * options. RPTheme only groups RPColors and RPType under one name, and the composables here read
 * those objects directly. GlassCard and WakeOpt both mark selection by tinting with AccentBlue.
 */
package com.beltara.app.ui.screens.wake

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beltara.app.ui.theme.Primary

// 起床闹钟页自用的小套设计件：文字样式、色板、玻璃卡片、开关与选项。

internal val AccentBlue = Color(0xFF6FA8FF)

/**
 * Aliases only: colors and type point at the same objects defined below.
 */
internal object RPTheme {
    val colors = RPColors
    val type = RPType
}

internal object RPColors {
    val textSecondary = Color.White.copy(alpha = 0.68f)
    val textTertiary = Color.White.copy(alpha = 0.45f)
    val accent = Primary
    val warning = Color(0xFFE8A23A)
}

internal object RPType {
    val body = TextStyle(fontSize = 14.sp, color = Color.White)
    val micro = TextStyle(fontSize = 10.sp, fontWeight = FontWeight.SemiBold, color = Color.White)
    val pageTitle = TextStyle(fontSize = 26.sp, fontWeight = FontWeight.Bold, color = Color.White)
    val timer = TextStyle(fontSize = 48.sp, fontWeight = FontWeight.Light, color = Color.White)
    /**
     * Caption takes its color from RPColors.textSecondary, so it matches secondary text elsewhere.
     */
    val caption = TextStyle(fontSize = 12.sp, color = RPColors.textSecondary)
    val heading = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = Color.White)
}

@Composable
internal fun RPText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = RPType.body,
    align: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
) {
    // Overflow is always an ellipsis. With the default Int.MAX_VALUE lines it only appears when a
    // caller limits maxLines.
    Text(text, modifier, style = style, textAlign = align, maxLines = maxLines, overflow = TextOverflow.Ellipsis)
}

/** 行里横向、列里纵向都留出 size 的空白。 */
@Composable
internal fun RPSpacer(size: Dp) = Spacer(Modifier.size(size))

@Composable
internal fun GlassCard(
    modifier: Modifier = Modifier,
    padding: PaddingValues = PaddingValues(18.dp),
    selected: Boolean = false,
    content: @Composable () -> Unit,
) {
    // The same shape is used for clipping and for the border, so the outline follows the rounded
    // corners.
    val shape = RoundedCornerShape(20.dp)
    Box(
        modifier
            .clip(shape)
            .background(if (selected) AccentBlue.copy(alpha = 0.18f) else Color.White.copy(alpha = 0.06f))
            .border(1.dp, if (selected) AccentBlue else Color.White.copy(alpha = 0.08f), shape)
            .padding(padding),
    ) { content() }
}

@Composable
internal fun RPSwitch(checked: Boolean, modifier: Modifier = Modifier, onChange: (Boolean) -> Unit) {
    Switch(checked = checked, onCheckedChange = onChange, modifier = modifier)
}

@Composable
internal fun RPGhostButton(text: String, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick) { Text(text) }
}

@Composable
internal fun WakeLabel(text: String, small: Boolean = true, modifier: Modifier = Modifier.padding(bottom = 8.dp)) {
    RPText(text, modifier, style = if (small) RPType.caption else RPType.heading)
}

@Composable
internal fun WakeOpt(label: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Box(
        modifier
            .clip(RoundedCornerShape(999.dp))
            .background(if (selected) AccentBlue.copy(alpha = 0.24f) else Color.White.copy(alpha = 0.06f))
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Selected labels are white and the rest use the secondary text color. One line only,
        // ellipsized.
        RPText(label, style = RPType.body.copy(color = if (selected) Color.White else RPColors.textSecondary), maxLines = 1)
    }
}
