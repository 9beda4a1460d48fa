/*
 * Runs a focus session screen whose layout follows the focus engine's phase. In IDLE the user
 * picks a length and an optional ambient sound, and Start passes the minutes, sound key and sound
 * name to the view model. RUNNING and PAUSED show a countdown ring with pause or resume and give
 * up. DONE offers another session, or resets and leaves. Screen state comes from three view model
 * flows: the UI data with its sound list, the engine state, and the remaining seconds. The chosen
 * length and sound live in saveable state here and survive configuration changes.
 */
package com.beltara.app.ui.screens.focus

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.MutableIntState
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.beltara.app.BeltaraApp
import com.beltara.app.player.FocusEngine
import com.beltara.app.ui.theme.Primary
import com.beltara.app.ui.theme.SurfaceElevated

/** 专注页：选时长与环境音 → 倒计时（暂停 / 继续 / 放弃）→ 完成。 */
@Composable
fun FocusScreen(onBack: () -> Unit) {
    val container = (LocalContext.current.applicationContext as BeltaraApp).container
    val vm: FocusViewModel = viewModel { FocusViewModel(container) }
    val ui by vm.ui.collectAsStateWithLifecycle()
    val engine by vm.engineState.collectAsStateWithLifecycle()
    val remain by vm.remainingSec.collectAsStateWithLifecycle()
    // Defaults to 25 minutes. A null soundKey means the silent option is selected.
    val minutes = rememberSaveable { mutableIntStateOf(25) }
    val soundKey = rememberSaveable { mutableStateOf<String?>(null) }

    Column(Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 12.dp)) {
        IconButton(onClick = onBack, content = FocusScreenSingletons.backIcon)
        Text("专注", fontSize = 26.sp, color = MaterialTheme.colorScheme.onBackground)
        Spacer(Modifier.height(20.dp))
        when (engine.phase) {
            FocusEngine.Phase.IDLE -> {
                MinuteChips(listOf(15, 25, 45, 60, 90), minutes)
                Spacer(Modifier.height(16.dp))
                Text("环境音", color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f))
                Spacer(Modifier.height(8.dp))
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The silent chip is always the first item, ahead of the loaded sounds.
                    item(content = silentSoundItem(soundKey))
                    // Sounds are addressed by index. The content type is built over
                    // DefaultItemContentType, whose invoke returns null for any item.
                    items(
                        ui.sounds.size,
                        contentType = ItemContentTypeAtIndex(DefaultItemContentType, ui.sounds),
                        itemContent = soundItemContent(ui.sounds, soundKey),
                    )
                }
                ui.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                Spacer(Modifier.height(28.dp))
                Button(
                    onClick = {
                        vm.start(minutes.intValue, soundKey.value, ui.sounds.find { it.key == soundKey.value }?.name ?: "")
                    },
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                ) { Text("开始专注", fontSize = 16.sp) }
            }
            FocusEngine.Phase.RUNNING, FocusEngine.Phase.PAUSED -> {
                CountdownRing(remain, engine.totalSec, engine.label)
                Spacer(Modifier.height(28.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // One button serves both phases. In RUNNING it pauses and reads 暂停, and in
                    // PAUSED it resumes and reads 继续.
                    val running = engine.phase == FocusEngine.Phase.RUNNING
                    Button(onClick = { if (running) vm.pause() else vm.resume() }, modifier = Modifier.weight(1f)) {
                        Text(if (running) "暂停" else "继续")
                    }
                    OutlinedButton(onClick = vm::giveUp, modifier = Modifier.weight(1f), content = FocusScreenSingletons.giveUpLabel)
                }
            }
            FocusEngine.Phase.DONE -> {
                Text("专注完成 · ${engine.label}", fontSize = 20.sp, color = MaterialTheme.colorScheme.onBackground)
                Spacer(Modifier.height(28.dp))
                Button(onClick = vm::reset, modifier = Modifier.fillMaxWidth(), content = FocusScreenSingletons.againLabel)
                // Resets the engine before navigating back, so the next visit starts in IDLE.
                OutlinedButton(onClick = { vm.reset(); onBack() }, modifier = Modifier.fillMaxWidth(), content = FocusScreenSingletons.doneLabel)
            }
        }
    }
}

/** 时长选择（分钟）。 */
@Composable
internal fun MinuteChips(options: List<Int>, minutes: MutableIntState) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { m ->
            FilterChip(selected = minutes.intValue == m, onClick = { minutes.intValue = m }, label = { Text("$m 分钟") })
        }
    }
}

/** 声音选择块：选中时铺上该声音的渐变色；静音项没有图标与配色。 */
@Composable
internal fun SoundChip(label: String, icon: ImageVector?, colors: List<Color>?, selected: Boolean, onClick: () -> Unit) {
    // A selected chip without colours, which is the silent one, gets a solid Primary gradient from
    // two equal stops. Unselected chips are a flat SurfaceElevated fill.
    val bg = if (selected) Brush.linearGradient(colors ?: listOf(Primary, Primary)) else Brush.linearGradient(listOf(SurfaceElevated, SurfaceElevated))
    Row(
        Modifier.clip(RoundedCornerShape(18.dp)).background(bg).clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) Icon(icon, null, Modifier.size(18.dp), tint = Color.White)
        // The gap before the label is only added when an icon is shown.
        Text(label, color = Color.White, modifier = Modifier.padding(start = if (icon != null) 6.dp else 0.dp))
    }
}

/** 剩余时间圆环：mm:ss 与标签。 */
@Composable
internal fun CountdownRing(remainSec: Int, totalSec: Int, label: String) {
    // The remaining fraction is clamped at zero, and totalSec of zero gives 0 instead of dividing
    // by zero. For example, 300 of 1500 seconds gives 0.2.
    val progress = if (totalSec > 0) remainSec.coerceAtLeast(0).toFloat() / totalSec else 0f
    Box(Modifier.fillMaxWidth().height(260.dp), contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(240.dp)) {
            drawCircle(SurfaceElevated, style = Stroke(10.dp.toPx()))
            // Starting at -90° puts the arc's start at 12 o'clock, and it sweeps clockwise, so 0.2
            // draws 72° and the ring shrinks as time runs out.
            drawArc(Primary, -90f, 360f * progress, false, style = Stroke(10.dp.toPx(), cap = StrokeCap.Round))
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            val s = remainSec.coerceAtLeast(0)
            // Minutes are not capped at 59, so 1499 s shows 24:59 and 5400 s shows 90:00.
            Text("%02d:%02d".format(s / 60, s % 60), fontSize = 44.sp, color = MaterialTheme.colorScheme.onBackground)
            Text(label, color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f))
        }
    }
}
