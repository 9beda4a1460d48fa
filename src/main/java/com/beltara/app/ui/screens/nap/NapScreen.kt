package com.beltara.app.ui.screens.nap

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.beltara.app.BeltaraApp
import com.beltara.app.data.remote.MixerSoundDto
import com.beltara.app.player.NapEngine
import com.beltara.app.ui.screens.focus.CountdownRing
import com.beltara.app.ui.screens.focus.MinuteChips

/** 小睡页：选时长（5–180 分钟）与助眠声 → 倒计时，到点由闹钟唤醒。 */
@Composable
fun NapScreen(onBack: () -> Unit) {
    val container = (LocalContext.current.applicationContext as BeltaraApp).container
    val vm: NapViewModel = viewModel { NapViewModel(container) }
    val ui by vm.ui.collectAsStateWithLifecycle()
    val engine by vm.engineState.collectAsStateWithLifecycle()
    val remain by vm.remainingSec.collectAsStateWithLifecycle()
    val minutes = rememberSaveable { mutableIntStateOf(20) }
    val soundKey = rememberSaveable { mutableStateOf<String?>(null) }

    Column(Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 12.dp)) {
        IconButton(onClick = onBack, content = NapScreenSingletons.backIcon)
        Text("小睡", fontSize = 26.sp, color = MaterialTheme.colorScheme.onBackground)
        Spacer(Modifier.height(20.dp))
        when (engine.phase) {
            NapEngine.Phase.IDLE -> {
                MinuteChips(listOf(10, 20, 30, 45, 60, 90), minutes)
                Spacer(Modifier.height(16.dp))
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    item { SilentSoundItem(soundKey) }
                    items(
                        ui.sounds.size,
                        key = ItemKeyLookup({ s: MixerSoundDto -> s.key }, ui.sounds),
                        contentType = ItemContentTypeLookup(NullContentType(), ui.sounds),
                    ) { i -> SoundItemContent(ui.sounds, soundKey, i) }
                }
                ui.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                Spacer(Modifier.height(28.dp))
                Button(
                    onClick = { vm.start(minutes.intValue, soundKey.value, ui.sounds.find { it.key == soundKey.value }?.name ?: "") },
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                ) { Text("开始小睡", fontSize = 16.sp) }
            }
            NapEngine.Phase.RUNNING, NapEngine.Phase.PAUSED -> {
                CountdownRing(remain, engine.totalSec, engine.label)
                Spacer(Modifier.height(28.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    val running = engine.phase == NapEngine.Phase.RUNNING
                    Button(onClick = { if (running) vm.pause() else vm.resume() }, modifier = Modifier.weight(1f)) {
                        Text(if (running) "暂停" else "继续")
                    }
                    OutlinedButton(onClick = vm::giveUp, modifier = Modifier.weight(1f), content = NapScreenSingletons.giveUpLabel)
                }
            }
            NapEngine.Phase.DONE -> {
                Text("睡醒啦 · ${engine.label}", fontSize = 20.sp, color = MaterialTheme.colorScheme.onBackground)
                Spacer(Modifier.height(28.dp))
                Button(onClick = vm::reset, modifier = Modifier.fillMaxWidth(), content = NapScreenSingletons.napAgainLabel)
                OutlinedButton(onClick = { vm.reset(); onBack() }, modifier = Modifier.fillMaxWidth(), content = NapScreenSingletons.startAfternoonLabel)
            }
        }
    }
}
