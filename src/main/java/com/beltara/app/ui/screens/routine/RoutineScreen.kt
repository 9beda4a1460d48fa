/*
 * Runs the bedtime routine screen as a view of RoutineEngine's state. The engine's phase picks one
 * of three full-screen stages: setup, the breathing countdown or the end page. Buttons in those
 * stages call back into the engine (cancel, skipBreathe) to move it on. Setup fetches the
 * templates from the library repository and builds the custom routine's sound choices from the
 * tracks in the templates' steps. It also reads the saved custom config from settings as JSON
 * through cfgJson. Leaving the end page cancels the engine before navigating.
 */
package com.beltara.app.ui.screens.routine

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.beltara.app.BeltaraApp
import com.beltara.app.data.remote.RoutineDto
import com.beltara.app.data.remote.TrackDto
import com.beltara.app.di.AppContainer
import com.beltara.app.player.RoutineEngine
import com.beltara.app.ui.theme.categoryColors
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json

/** 自定义仪式配置的读写格式（custom_routine_json）。 */
internal val cfgJson = Json { ignoreUnknownKeys = true }

/**
 * Maps the breathing mode keys offered by CustomRoutineCard to chip labels; any other key falls to
 * the generic label.
 */
internal fun breatheModeLabel(mode: String): String = when (mode) {
    "478" -> "4-7-8 呼吸"
    "box" -> "方块呼吸"
    "off" -> "不做呼吸"
    else -> "呼吸"
}

/**
 * 睡前仪式：选模板或自定义 → 呼吸倒计时 → 声音 → 睡眠定时 → 结束页。
 */
@Composable
fun RoutineScreen(onBack: () -> Unit, onOpenPlayer: () -> Unit) {
    // The cast requires the application object to be BeltaraApp; any other Application class makes
    // it throw ClassCastException.
    val container = (LocalContext.current.applicationContext as BeltaraApp).container
    // Both engine flows are collected only while the lifecycle is at least STARTED; the remaining
    // seconds matter only in the BREATHE stage.
    val rs by container.routineEngine.state.collectAsStateWithLifecycle()
    val remain by container.routineEngine.breatheRemainSec.collectAsStateWithLifecycle()
    // Each phase composes a different stage in place of the previous one, so state remembered
    // inside a stage is dropped when the phase changes.
    when (rs.phase) {
        RoutineEngine.Phase.IDLE -> SetupStage(container, onBack)
        RoutineEngine.Phase.BREATHE -> RunStage(rs, remain, container.routineEngine)
        RoutineEngine.Phase.SOUND -> EndStage(rs.title) { goPlayer ->
            // 结束页离开时复位引擎，下次进来回到选择页；定时仍在播放器里走
            container.routineEngine.cancel()
            if (goPlayer) onOpenPlayer() else onBack()
        }
    }
}

/**
 * Builds the setup page. Its state lives in remember slots, so when the phase leaves IDLE the
 * stage is disposed and returning to it starts over: templates are fetched again and the saved
 * config is read again.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SetupStage(container: AppContainer, onBack: () -> Unit) {
    val templates = remember { mutableStateOf<List<RoutineDto>?>(null) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val cfg = remember { mutableStateOf(CustomRoutineCfg()) }
    // Turns true after the settings read finishes, whether or not anything was stored or decoded,
    // so the custom section can tell a finished read from one still pending.
    val cfgLoaded = remember { mutableStateOf(false) }
    // Stays empty until templates load; CustomRoutineCard hides its sound chips while it is empty.
    val soundPool = remember { mutableStateOf<List<TrackDto>>(emptyList()) }

    // Both null means "load": the first time and after a retry cleared them.
    LaunchedEffect(templates.value == null && loadError.value == null) {
        // The effect key flips to false once a result lands, which restarts the effect, and this
        // guard makes that restart do nothing. Example: key true starts the fetch, success sets
        // templates, the key becomes false, and the relaunch sees templates set and returns.
        if (templates.value != null || loadError.value != null) return@LaunchedEffect
        // On success the sound pool takes every step's non-null track across all templates and
        // keeps the first of each id, so a track used by two templates gives one chip. On failure
        // a null exception message falls back to a fixed text.
        container.libraryRepo.routines()
            .onSuccess { list ->
                templates.value = list
                // 自定义仪式的声音从模板里的声音步骤挑
                soundPool.value = list.flatMap { t -> t.steps.mapNotNull { it.track } }.distinctBy { it.id }
            }
            .onFailure { loadError.value = it.message ?: "加载失败" }
    }
    // Runs once each time the setup stage enters composition and takes only the first value of the
    // stored setting. A null setting, or JSON that fails to decode, leaves the default config in
    // place, since runCatching turns the decode error into null.
    LaunchedEffect(Unit) {
        container.settings.customRoutineJson.first()?.let { s ->
            runCatching { cfgJson.decodeFromString<CustomRoutineCfg>(s) }.getOrNull()?.let { cfg.value = it }
        }
        cfgLoaded.value = true
    }

    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text("睡前仪式") },
            navigationIcon = { IconButton(onClick = onBack, content = backIcon) },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
        )
        // Sections in order: hero, heading, templates (loading, error or list), custom heading,
        // custom routine, then bottom spacing.
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            item(content = heroItem)
            item(content = tonightHeader)
            // Read once into a local so the isNullOrEmpty check below smart-casts it to a non-null
            // list in the else branch.
            val list = templates.value
            when {
                list == null && loadError.value == null -> item(content = loadingItem)
                // Covers both a failed load (list null, error set) and a successful but empty
                // list; in the empty case loadError is still null.
                list.isNullOrEmpty() -> SetupStageErrorItem(loadError, templates)(this)
                else -> TemplateItemContent(list, container)(this)
            }
            item(content = customHeader)
            // The custom section gets the state holders themselves, not their values, so it can
            // read and write the config and see when the saved one has loaded.
            CustomRoutineContent(container, cfg, soundPool, cfgLoaded)(this)
            item { Spacer(Modifier.height(28.dp)) }
        }
    }
}

/**
 * The outer vertical padding sits outside the clip and gradient as a margin, while the inner 20 dp
 * padding spaces the content inside the rounded card.
 */
@Composable
internal fun RoutineHero() {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(Brush.linearGradient(categoryColors("sleep")))
            .padding(20.dp),
    ) {
        Icon(Icons.Filled.Bedtime, null, Modifier.size(30.dp), tint = Color.White)
        Spacer(Modifier.height(8.dp))
        Text("把今晚交给一个小仪式", color = Color.White, style = MaterialTheme.typography.titleMedium)
        Text("先呼吸放松，再听助眠的声音，到点自动停止", color = Color.White.copy(alpha = 0.8f),
            style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Shows one template as a card whose gradient is chosen by the template's gradient key; onStart
 * comes from the caller.
 */
@Composable
internal fun TemplateCard(tpl: RoutineDto, onStart: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(Brush.linearGradient(categoryColors(tpl.gradient)))
            .padding(16.dp),
    ) {
        Text(tpl.title, color = Color.White, style = MaterialTheme.typography.titleMedium)
        Text(tpl.subtitle, color = Color.White.copy(alpha = 0.8f), style = MaterialTheme.typography.labelMedium)
        // The description and its spacer are skipped together, so an empty description leaves no
        // gap.
        if (tpl.description.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            Text(tpl.description, color = Color.White.copy(alpha = 0.75f), style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.height(6.dp))
        // Step labels joined with arrows, e.g. steps labelled A, B and C show as "A → B → C".
        Text(tpl.steps.joinToString(" → ") { it.label }, color = Color.White.copy(alpha = 0.7f),
            style = MaterialTheme.typography.labelSmall)
        Spacer(Modifier.height(10.dp))
        Button(onClick = onStart, content = startTemplateLabel)
    }
}

/**
 * Renders a custom routine config and holds no state of its own: each chip reports a changed copy
 * of cfg through onChange, and the caller decides what to do with it.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun CustomRoutineCard(
    cfg: CustomRoutineCfg,
    soundPool: List<TrackDto>,
    onChange: (CustomRoutineCfg) -> Unit,
    onStart: () -> Unit,
) {
    // An unknown trackId shows the first sound as chosen, as onStart falls back to it.
    val pickedId = soundPool.find { it.id == cfg.trackId }?.id ?: soundPool.firstOrNull()?.id
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(16.dp),
    ) {
        Text("呼吸", style = MaterialTheme.typography.labelLarge)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Three fixed mode keys; the chip whose key equals cfg.breatheMode is selected.
            listOf("478", "box", "off").forEach { m ->
                FilterChip(cfg.breatheMode == m, { onChange(cfg.copy(breatheMode = m)) }, { Text(breatheModeLabel(m)) })
            }
        }
        // Duration chips hide when breathing is off, but breatheMin is left unchanged in the
        // config.
        if (cfg.breatheMode != "off") {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only 1, 2, 3 and 5 minutes are offered; a stored value outside these shows no
                // selected chip.
                listOf(1, 2, 3, 5).forEach { n ->
                    FilterChip(cfg.breatheMin == n, { onChange(cfg.copy(breatheMin = n)) }, { Text("呼吸 $n 分钟") })
                }
            }
        }
        if (soundPool.isNotEmpty()) {
            Text("声音", style = MaterialTheme.typography.labelLarge)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Selection follows pickedId rather than cfg.trackId, so one chip is lit even when
                // the stored id is not in the pool.
                soundPool.forEach { t ->
                    FilterChip(pickedId == t.id, { onChange(cfg.copy(trackId = t.id)) }, { Text(t.title) })
                }
            }
        }
        Text("定时", style = MaterialTheme.typography.labelLarge)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Stop timer choices are 15, 30 and 60 minutes; a stored value outside this list
            // leaves every chip unselected.
            listOf(15, 30, 60).forEach { n ->
                FilterChip(cfg.timerMin == n, { onChange(cfg.copy(timerMin = n)) }, { Text("$n 分钟后停止") })
            }
        }
        Spacer(Modifier.height(10.dp))
        Button(onClick = onStart, modifier = Modifier.fillMaxWidth(), content = startCustomLabel)
    }
}

/**
 * Shows the running routine: title, current step and, while a countdown is active, the remaining
 * time with a skip button.
 */
@Composable
private fun RunStage(rs: RoutineEngine.State, remain: Int, engine: RoutineEngine) {
    Column(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(categoryColors("sleep")))
            .statusBarsPadding()
            .padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // Closes the routine through engine.cancel(); the screen changes only when the
            // engine's state does.
            IconButton(onClick = { engine.cancel() }, content = endRoutineIcon)
        }
        Text(rs.title, color = Color.White, style = MaterialTheme.typography.titleLarge)
        Text(rs.subtitle, color = Color.White.copy(alpha = 0.75f), style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(40.dp))
        // stepIndex is treated as 1-based: the label lookup uses stepIndex - 1, e.g. step 1 of 3
        // shows steps[0], and an index out of range shows an empty label.
        Text("第 ${rs.stepIndex}/${rs.stepTotal} 步", color = Color.White.copy(alpha = 0.8f))
        Text(rs.steps.getOrNull(rs.stepIndex - 1)?.label.orEmpty(), color = Color.White,
            style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(24.dp))
        // A negative remaining value means no countdown is running, which hides both the timer and
        // the skip button.
        if (remain >= 0) {
            // Minutes and zero-padded seconds, e.g. 125 seconds shows as 2:05.
            Text("%d:%02d".format(remain / 60, remain % 60), color = Color.White, fontSize = 56.sp)
            Spacer(Modifier.height(24.dp))
            TextButton(onClick = { engine.skipBreathe() }, content = skipBreatheLabel)
        }
    }
}

/**
 * Shows the finished routine. Both buttons report through onLeave, true to open the player and
 * false to leave, and RoutineScreen cancels the engine in both cases.
 */
@Composable
private fun EndStage(title: String, onLeave: (goPlayer: Boolean) -> Unit) {
    Column(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(categoryColors("sleep")))
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Filled.Bedtime, null, Modifier.size(48.dp), tint = Color.White)
        Spacer(Modifier.height(12.dp))
        Text("仪式完成", color = Color.White, style = MaterialTheme.typography.titleLarge)
        Text("$title · 声音已响起，定时会帮你关掉", color = Color.White.copy(alpha = 0.8f),
            style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(32.dp))
        Button(onClick = { onLeave(true) }, content = openPlayerLabel)
        TextButton(onClick = { onLeave(false) }, content = goodnightLabel)
    }
}
