package com.beltara.app.ui.screens.breathe

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beltara.app.BeltaraApp
import com.beltara.app.ui.theme.SleepColors

/** 呼吸模式；"478" 也是睡前流程的默认呼吸。 */
internal val BREATH_MODES = listOf(
    BreathMode("478", "4-7-8 呼吸", "吸 4 秒 · 屏息 7 秒 · 呼 8 秒，助你入睡", listOf(
        BreathPhase("吸气", 4, BreathPhase.Kind.IN), BreathPhase("屏息", 7, BreathPhase.Kind.HOLD), BreathPhase("呼气", 8, BreathPhase.Kind.OUT),
    )),
    BreathMode("box", "箱式呼吸", "吸 4 · 停 4 · 呼 4 · 停 4，平复紧张", listOf(
        BreathPhase("吸气", 4, BreathPhase.Kind.IN), BreathPhase("屏息", 4, BreathPhase.Kind.HOLD),
        BreathPhase("呼气", 4, BreathPhase.Kind.OUT), BreathPhase("屏息", 4, BreathPhase.Kind.HOLD),
    )),
    BreathMode("calm", "舒缓呼吸", "吸 4 秒 · 呼 6 秒，放慢心跳", listOf(
        BreathPhase("吸气", 4, BreathPhase.Kind.IN), BreathPhase("呼气", 6, BreathPhase.Kind.OUT),
    )),
)

/** 呼吸练习：选模式与时长 → 按阶段循环（圆随吸气变大、屏息停住、呼气变小）→ 完成。 */
@Composable
fun BreatheScreen(onBack: () -> Unit) {
    val container = (LocalContext.current.applicationContext as BeltaraApp).container
    val loggedIn by produceState(false) { container.settings.token.collect(LoggedInCollector(this)) }
    var mode by remember { mutableStateOf(BREATH_MODES.first()) }
    val minutes = remember { mutableIntStateOf(3) }
    // 0 选择，1 练习中，2 完成
    var stage by remember { mutableIntStateOf(0) }
    var phase by remember { mutableStateOf(mode.phases.first()) }
    // 吸气后圆保持大、呼气后保持小，屏息不变
    var big by remember { mutableStateOf(false) }
    val phaseRemain = remember { mutableIntStateOf(0) }

    if (stage == 1) LaunchedEffect(Unit) {
        val total = minutes.intValue * 60
        var elapsed = 0
        while (elapsed < total) {
            for (p in mode.phases) {
                phase = p
                if (p.kind != BreathPhase.Kind.HOLD) big = p.kind == BreathPhase.Kind.IN
                runPhaseCountdown(p.sec, phaseRemain)
                elapsed += p.sec
            }
        }
        if (loggedIn) recordBreatheSession(container, mode, minutes)
        stage = 2
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 12.dp)) {
        IconButton(onClick = onBack, content = BreatheScreenSingletons.backIcon)
        Text("呼吸", fontSize = 26.sp, color = MaterialTheme.colorScheme.onBackground)
        Spacer(Modifier.height(20.dp))
        when (stage) {
            0 -> {
                BREATH_MODES.forEach { m ->
                    FilterChip(
                        selected = m == mode, onClick = { mode = m },
                        label = { Column(Modifier.padding(vertical = 8.dp)) { Text(m.name, fontSize = 16.sp); Text(m.desc, fontSize = 12.sp) } },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                Spacer(Modifier.height(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf(1, 3, 5, 10).forEach { m ->
                        FilterChip(selected = minutes.intValue == m, onClick = { minutes.intValue = m }, label = { Text("$m 分钟") })
                    }
                }
                Spacer(Modifier.height(28.dp))
                Button(onClick = { phase = mode.phases.first(); stage = 1 }, modifier = Modifier.fillMaxWidth().height(52.dp), content = BreatheScreenSingletons.startLabel)
            }
            1 -> {
                val scale by animateFloatAsState(if (big) 1f else 0.55f, tween(phase.sec * 1000), label = "breath")
                Box(Modifier.fillMaxWidth().height(280.dp), contentAlignment = Alignment.Center) {
                    Box(Modifier.size(240.dp).scale(scale).background(Brush.radialGradient(SleepColors.reversed()), CircleShape))
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(phase.label, fontSize = 24.sp, color = MaterialTheme.colorScheme.onBackground)
                        Text("${phaseRemain.intValue}", fontSize = 40.sp, color = MaterialTheme.colorScheme.onBackground)
                    }
                }
                Text(mode.name, modifier = Modifier.align(Alignment.CenterHorizontally), color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f))
                Spacer(Modifier.height(28.dp))
                OutlinedButton(onClick = { stage = 0 }, modifier = Modifier.fillMaxWidth(), content = BreatheScreenSingletons.endLabel)
            }
            else -> {
                Text("练习完成 · ${mode.name} · ${minutes.intValue} 分钟", fontSize = 20.sp, color = MaterialTheme.colorScheme.onBackground)
                Spacer(Modifier.height(28.dp))
                Button(onClick = { phase = mode.phases.first(); stage = 1 }, modifier = Modifier.fillMaxWidth(), content = BreatheScreenSingletons.againLabel)
                OutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth(), content = BreatheScreenSingletons.doneLabel)
            }
        }
    }
}
