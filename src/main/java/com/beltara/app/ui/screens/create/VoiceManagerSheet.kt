/*
 * Shows the user's saved voices as rows with preview playback and delete, and offers two ways to
 * make a new voice: record a sample and upload it, or describe a voice in text. The sheet does no
 * creation or deletion itself. It hands these to onUpload, onDesign and onDelete, and the two
 * creation callbacks answer through a completion lambda, where null means success and a string is
 * an error to show. All preview playback goes through one file-level MediaPlayer, and stopPlayer
 * runs before each new preview so only one sample plays at a time. RecordCard steps a
 * VoiceRecorder through a permission check, start, polling of elapsed time, and a stop that saves
 * to the cache directory.
 */
package com.beltara.app.ui.screens.create

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaPlayer
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.beltara.app.data.remote.UserVoiceDto
import com.beltara.app.util.VoiceRecorder
import java.io.File

/**
 * 我的音色管理 + 声音复刻入口。
 * - 复刻音色：有音频样本，可试听
 * - 设计音色：按描述生成，无试听
 * - 均可删除
 */

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VoiceManagerSheet(
    voices: List<UserVoiceDto>,
    onUpload: (File, String, onResult: (String?) -> Unit) -> Unit,
    onDesign: (name: String, design: String, onResult: (String?) -> Unit) -> Unit,
    onDelete: (id: Long) -> Unit,
    onDismiss: () -> Unit,
) {
    // skipPartiallyExpanded = true opens the sheet straight to full height instead of stopping at
    // a half-height state.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = MaterialTheme.colorScheme.surface,
    ) {
        // The column scrolls because the voice list, tab row and the open card together can be
        // taller than the sheet.
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text("我的音色", style = MaterialTheme.typography.titleLarge)
            Text(
                "最多保存 5 个。已创建的音色会出现在下方与创作页音色选择里。",
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.65f),
                style = MaterialTheme.typography.bodySmall,
            )
            // Each row's onPlay closure builds a fresh player for that row's URL. Calling
            // stopPlayer first tears down whatever preview is still running.
            voices.forEach { v ->
                VoiceRow(
                    dto = v,
                    onPlay = { url ->
                        stopPlayer()
                        player = MediaPlayer().apply {
                            // prepareAsync() keeps the UI thread free; start() follows once the
                            // source is ready. Completion or an error releases the player, and a
                            // source that cannot be set releases it at once.
                            setOnCompletionListener { stopPlayer() }
                            // Returning true marks the error as handled, so MediaPlayer does not
                            // also call the completion listener for the same failure.
                            setOnErrorListener { _, _, _ -> stopPlayer(); true }
                            setOnPreparedListener { it.start() }
                        }
                        runCatching { player?.run { setDataSource(url); prepareAsync() } }.onFailure { stopPlayer() }
                    },
                    onDelete = { onDelete(v.id) },
                )
            }
            // 新建：复刻 / 设计
            var tab by remember { mutableIntStateOf(0) }
            // Switching tabs removes the other card from composition. Its remembered state, such
            // as a typed name or a finished recording, is lost, and RecordCard's DisposableEffect
            // releases its recorder.
            TabRow(
                selectedTabIndex = tab, containerColor = MaterialTheme.colorScheme.surface,
                tabs = {
                    listOf("🎙 录音复刻", "🎨 描述音色").forEachIndexed { i, t ->
                        Tab(selected = tab == i, onClick = { tab = i }, text = { Text(t) })
                    }
                },
            )
            if (tab == 0) {
                Column {
                    Text(
                        "录一段 10-30 秒清晰的话（安静环境、自然语速），AI 用你的声音读故事",
                        color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(10.dp))
                    RecordCard(onUpload = onUpload)
                }
            } else {
                Column {
                    Text(
                        "不用录音：描述想要的声音，AI 按描述生成音色",
                        color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(10.dp))
                    DesignCard(onDesign = onDesign)
                }
            }
            Spacer(Modifier.height(28.dp))
        }
    }
}

/**
 * Declared at file level, outside any composition, so this one instance is shared by every row and
 * survives recomposition.
 */
private var player: MediaPlayer? = null
/**
 * stop() and release() are each wrapped on their own because stop() can throw when the player is
 * not yet prepared. release() still runs in that case. Nulling the field makes later calls do
 * nothing.
 */
private fun stopPlayer() {
    player?.let { runCatching { it.stop() }; runCatching { it.release() } }; player = null
}

/**
 * Renders one saved voice. Rows of kind "design" have no sample, so they get a static icon. Every
 * other kind gets a tappable play icon.
 */
@Composable
private fun VoiceRow(dto: UserVoiceDto, onPlay: (String) -> Unit, onDelete: () -> Unit) {
    val context = LocalContext.current
    // Casts the application context to BeltaraApp to reach its container, whose absoluteUrl turns
    // dto.audioUrl into the address handed to the player.
    val container = (context.applicationContext as com.beltara.app.BeltaraApp).container
    var playing by remember { mutableStateOf(false) }
    DisposableEffect(dto.id) { onDispose { playing = false } }
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start,
    ) {
        if (dto.kind == "design") {
            Icon(Icons.Filled.AutoAwesome, null, Modifier.size(22.dp), tint = MaterialTheme.colorScheme.secondary)
        } else {
            Icon(
                Icons.Filled.PlayArrow, contentDescription = "试听", modifier = Modifier.size(30.dp)
                    .clickable { onPlay(container.absoluteUrl(dto.audioUrl)); playing = true },
                tint = MaterialTheme.colorScheme.primary,
            )
        }
        Column(Modifier.weight(1f).padding(start = 8.dp)) {
            Text(dto.name, style = MaterialTheme.typography.titleSmall)
            // The subtitle is chosen in order. A design voice shows "描述生成". Otherwise a
            // durationSec of 12 shows "12 秒样本", and a durationSec of 0 falls back to "复刻音色".
            val sub = when {
                dto.kind == "design" -> "描述生成"
                dto.durationSec > 0 -> "${dto.durationSec} 秒样本"
                else -> "复刻音色"
            }
            Text(sub, color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f), style = MaterialTheme.typography.labelSmall)
        }
        // Deletion is forwarded at once with no confirmation step. The row disappears only when
        // the caller passes a list without it.
        IconButton(onClick = onDelete) { Icon(Icons.Filled.Delete, "删除") }
    }
}

/**
 * Holds the whole recording flow in remembered state. It moves from idle to recording, then to a
 * recorded file, then to uploading, and an error string can be set at any step.
 */
@Composable
private fun RecordCard(onUpload: (File, String, onResult: (String?) -> Unit) -> Unit) {
    val context = LocalContext.current
    // One recorder lives per card instance, and the DisposableEffect below releases it when the
    // card leaves composition.
    val recorder = remember { VoiceRecorder() }
    DisposableEffect(Unit) { onDispose { recorder.release() } }
    var recName by remember { mutableStateOf("") }
    var recording by remember { mutableStateOf(false) }
    var elapsed by remember { mutableIntStateOf(0) }
    var level by remember { mutableStateOf(0f) }
    var recorded by remember { mutableStateOf<File?>(null) }
    var uploading by remember { mutableStateOf(false) }
    var recErr by remember { mutableStateOf<String?>(null) }
    // The effect restarts whenever recording flips. While the flag is true it reads elapsedSec
    // about five times a second. When the flag turns false the loop ends, and elapsed keeps its
    // last value.
    LaunchedEffect(recording) { while (recording) { elapsed = recorder.elapsedSec(); kotlinx.coroutines.delay(200) } }
    // Reached both from the stop tap and from the recorder's own finish callback. A null file from
    // stopAndSave is shown as a too-short sample, and a non-null file becomes the take offered for
    // upload.
    fun finishRecord() {
        recording = false
        val f = stopAndSave(recorder, context)
        if (f == null) recErr = "样本太短，至少录 6 秒" else recorded = f
    }
    // Clears the previous take and error before starting. The first lambda feeds amplitude into
    // level for the pulsing circle. If start returns false, no recording state is entered.
    fun beginRecording() {
        recErr = null; recorded = null
        if (recorder.start({ amp -> level = amp }, { finishRecord() }))
            recording = true else recErr = "无法启动录音，请检查麦克风权限"
    }
    // The permission result decides the outcome: a grant starts recording right away, and a denial
    // only sets the error text.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) beginRecording() else recErr = "需要麦克风权限才能录制"
    }
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f)).padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top,
    ) {
        // Names are cut to 20 characters as typed. The field locks while recording or uploading,
        // so the name sent matches the one shown.
        OutlinedTextField(value = recName, onValueChange = { recName = it.take(20) }, modifier = Modifier.fillMaxWidth(),
            enabled = !recording && !uploading, label = { Text("给这个音色起个名字") }, singleLine = true)
        Spacer(Modifier.height(14.dp))
        // The circle grows with input level. For example, level 0.5 gives 72 + 13 = 85dp. Any
        // level above about 1.23 would pass 104dp, which the coerceAtMost below caps.
        val circ = if (recording) (72 + level * 26).dp else 72.dp
        Box(
            Modifier.size(circ.coerceAtMost(104.dp)).clip(CircleShape).background(if (recording) MaterialTheme.colorScheme.error.copy(alpha = 0.85f) else MaterialTheme.colorScheme.primary.copy(alpha = 0.9f)).clickable(enabled = !uploading) {
                // A tap while recording stops and saves. Otherwise recording starts directly if
                // RECORD_AUDIO is already granted, and if not the permission request is launched
                // first. Taps are ignored during upload.
                if (recording) finishRecord()
                else if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) beginRecording()
                else permLauncher.launch(Manifest.permission.RECORD_AUDIO)
            },
            contentAlignment = Alignment.Center,
        ) { Icon(if (recording) Icons.Filled.Stop else Icons.Filled.Mic, if (recording) "停止" else "录音", Modifier.size(32.dp), tint = androidx.compose.ui.graphics.Color.White) }
        Spacer(Modifier.height(6.dp))
        Text(if (recording) "正在录音 · ${elapsed}s / 30s（到时自动停）" else "点击开始 · 建议 10-30 秒", color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.65f), style = MaterialTheme.typography.labelMedium)
        if (recErr != null) { Spacer(Modifier.height(6.dp)); Text(recErr!!, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        // The upload section shows only while a recorded file exists, so a successful upload,
        // which clears recorded, hides it again.
        recorded?.let { file ->
            Spacer(Modifier.height(10.dp))
            Text("录音完成，可以上传了", color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.labelMedium)
            Spacer(Modifier.height(8.dp))
            // onUpload reports null on success, which clears the take, the name and an earlier
            // error. Any other value is shown as the error text. uploading stays true until the
            // callback fires.
            TextButton(onClick = { uploading = true; onUpload(file, recName.ifBlank { "我的音色" }) { r -> uploading = false; if (r == null) { recorded = null; recName = ""; recErr = null } else recErr = r } }, enabled = !uploading && recName.isNotBlank()) {
                if (uploading) { CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp); Spacer(Modifier.width(8.dp)) }
                Text(if (uploading) "上传中…" else when { recName.isBlank() -> "先给音色起个名字"; else -> "上传音色" })
            }
        }
    }
}

/**
 * The millisecond timestamp gives each take its own file name in the cache directory. The recorder
 * writes the sample there and returns the file, or null when it keeps no sample.
 */
private fun stopAndSave(recorder: VoiceRecorder, context: Context): File? =
    recorder.stop(File(context.cacheDir, "voice-sample-${System.currentTimeMillis()}.wav"))

/**
 * Collects a free-text voice description and a name, then passes both to onDesign. The button
 * locks while the request is pending.
 */
@Composable
private fun DesignCard(onDesign: (name: String, design: String, onResult: (String?) -> Unit) -> Unit) {
    var name by remember { mutableStateOf("") }
    var design by remember { mutableStateOf("") }
    var creating by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f)).padding(16.dp),
        horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top,
    ) {
        Spacer(Modifier.height(2.dp))
        OutlinedTextField(
            value = design, onValueChange = { design = it.take(200) }, modifier = Modifier.fillMaxWidth(),
            enabled = !creating, label = { Text("音色描述（5-200 字）") },
            placeholder = { Text("例如：25岁直播间女声，语速轻快，亲切有感染力") },
            minLines = 2,
        )
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = name, onValueChange = { name = it.take(20) }, modifier = Modifier.fillMaxWidth(),
            enabled = !creating, label = { Text("起个名字（≤20字）") },
            singleLine = true,
        )
        if (err != null) { Spacer(Modifier.height(6.dp)); Text(err!!, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        Spacer(Modifier.height(10.dp))
        // Creation requires a description of at least 5 characters and a non-blank name. On a null
        // result both fields and an earlier error are cleared. Otherwise the returned text is shown
        // as the error.
        TextButton(onClick = { creating = true; onDesign(name, design) { r -> creating = false; if (r == null) { name = ""; design = ""; err = null } else err = r } }, enabled = !creating && design.length >= 5 && name.isNotBlank()) {
            if (creating) { CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp); Spacer(Modifier.width(8.dp)) }
            // The label checks the description length before the name. For example, a 3-character
            // description with an empty name shows "描述至少 5 个字".
            Text(if (creating) "创建中…" else when { design.length < 5 -> "描述至少 5 个字"; name.isBlank() -> "先起个名字"; else -> "创建音色" })
        }
    }
}
