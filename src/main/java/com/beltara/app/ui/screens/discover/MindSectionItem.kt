/*
 * Renders the mind-and-body section as one lazy-list item: a header, a row of focus, breathing and
 * nap cards, and a wake-up entry card below. Every value shown comes from State holders passed in
 * at construction and is read during composition, so changes to engine phase or remaining time
 * redraw the item. Tapping a card only calls the matching navigation lambda, and the item keeps no
 * state of its own.
 */
package com.beltara.app.ui.screens.discover

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SelfImprovement
import androidx.compose.material.icons.filled.Snooze
import androidx.compose.material.icons.filled.Timer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.beltara.app.player.FocusEngine
import com.beltara.app.player.NapEngine
import com.beltara.app.ui.components.SectionHeader
import com.beltara.app.ui.theme.FocusColors
import com.beltara.app.ui.theme.MeditationColors

/** 身心时刻区块：标题 + 专注/呼吸/小憩三宫格 + 起床唤醒卡片。 */
internal class MindSectionItem(
    private val navToWake: () -> Unit,
    private val navToFocus: () -> Unit,
    private val navToBreathe: () -> Unit,
    private val navToNap: () -> Unit,
    private val focusPhase: State<FocusEngine.State>,
    private val focusRemain: State<Int>,
    private val napPhase: State<NapEngine.State>,
    private val napRemain: State<Int>,
    private val wakeEnabled: State<Boolean>,
    private val wakeTime: State<Pair<Int, Int>>,
    private val wakeRepeat: State<String>,
    private val wakeSound: State<String>,
    private val wakeRamp: State<Int>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Delegated reads subscribe this composable to each State, while the holders themselves
        // belong to the caller.
        val focus by focusPhase
        val focusRem by focusRemain
        val nap by napPhase
        val napRem by napRemain
        val wakeEnabledV by wakeEnabled
        val wakeTimeV by wakeTime
        val wakeRepeatV by wakeRepeat
        val wakeSoundV by wakeSound
        val wakeRampV by wakeRamp
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            SectionHeader("身心时刻")
            Spacer(Modifier.height(10.dp))
            // All three cards use weight(1f), so they share the row width equally after the two
            // 10.dp gaps.
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Only RUNNING and PAUSED show the remaining value, and any other phase falls back
                // to the fixed label.
                val focusSubtitle = when (focus.phase) {
                    FocusEngine.Phase.RUNNING -> "剩 ${formatMindRemain(focusRem)}"
                    FocusEngine.Phase.PAUSED -> "暂停 · 剩 ${formatMindRemain(focusRem)}"
                    else -> "番茄钟"
                }
                // The card is highlighted only while running; a paused session keeps its
                // remaining-time subtitle but is not active.
                MindCard(
                    title = "专注",
                    subtitle = focusSubtitle,
                    icon = Icons.Filled.Timer,
                    gradient = FocusColors,
                    active = focus.phase == FocusEngine.Phase.RUNNING,
                    onClick = navToFocus,
                    modifier = Modifier.weight(1f),
                )
                // Breathing has no engine state here, so its subtitle is fixed and it is never
                // active.
                MindCard(
                    title = "呼吸",
                    subtitle = "跟着圆圈深呼吸",
                    icon = Icons.Filled.SelfImprovement,
                    gradient = MeditationColors,
                    active = false,
                    onClick = navToBreathe,
                    modifier = Modifier.weight(1f),
                )
                // The nap card uses the same phase rule as focus, with the nap engine's phase and
                // remaining value.
                val napSubtitle = when (nap.phase) {
                    NapEngine.Phase.RUNNING -> "剩 ${formatMindRemain(napRem)}"
                    NapEngine.Phase.PAUSED -> "暂停 · 剩 ${formatMindRemain(napRem)}"
                    else -> "午睡轻唤醒"
                }
                // Its gradient is an inline two-colour list rather than a theme constant.
                MindCard(
                    title = "小憩",
                    subtitle = napSubtitle,
                    icon = Icons.Filled.Snooze,
                    gradient = listOf(Color(0xFF8A5A2B), Color(0xFFE0A458)),
                    active = nap.phase == NapEngine.Phase.RUNNING,
                    onClick = navToNap,
                    modifier = Modifier.weight(1f),
                )
            }
            Spacer(Modifier.height(10.dp))
            // Zero-pads the hour and minute, so Pair(7, 5) gives "07:05".
            val timeText = "%02d:%02d".format(wakeTimeV.first, wakeTimeV.second)
            // wakeNextPreview derives the next-ring preview from the repeat string plus the hour
            // and minute.
            val nextText = wakeNextPreview(wakeRepeatV, wakeTimeV.first, wakeTimeV.second)
            // The sound value goes through wakeSoundLabel for display, while the enabled flag and
            // ramp seconds pass through unchanged.
            WakeEntryCard(
                enabled = wakeEnabledV,
                timeText = timeText,
                nextText = nextText,
                soundLabel = wakeSoundLabel(wakeSoundV),
                rampSec = wakeRampV,
                onClick = navToWake,
            )
        }
    }
}
