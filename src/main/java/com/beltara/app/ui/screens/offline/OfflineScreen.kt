/*
 * Shows the device's offline library as one scrolling list built from three state flows of the
 * container's offline manager: saved entries, active download tasks, and a progress map keyed by
 * task id. The list holds a header and, when tasks exist, a downloading section. After that it
 * holds either an empty view or the saved entries followed by a footer. OfflineScreen owns a
 * single confirmClear flag: the header's clear button sets it through a callback, and the
 * confirmation dialog resets it before starting the clear on a composition-bound coroutine scope.
 * Size totals are summed in bytes and rendered through formatMb.
 */
package com.beltara.app.ui.screens.offline

import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.beltara.app.BeltaraApp
import com.beltara.app.data.remote.TrackDto
import com.beltara.app.di.AppContainer
import com.beltara.app.ui.components.EmptyView
import com.beltara.app.ui.components.hapticTap
import kotlinx.coroutines.launch

@Composable
fun OfflineScreen(
    onClose: () -> Unit,
    onOpenPlayer: () -> Unit,
) {
    val context = LocalContext.current
    // Throws ClassCastException if the application is not BeltaraApp.
    val container = (context.applicationContext as BeltaraApp).container
    val view = LocalView.current
    // The scope is tied to this composition, so a clear started from the dialog is cancelled if
    // the screen leaves composition before the clear finishes.
    val scope = rememberCoroutineScope()

    // collectAsStateWithLifecycle pauses collection while the lifecycle is below STARTED and
    // recomposes the screen whenever any of the three flows emits.
    val offlineItems by container.offlineManager.items.collectAsStateWithLifecycle()
    val downloading by container.offlineManager.active.collectAsStateWithLifecycle()
    // Progress is looked up per task id further down, and a task with no entry in the map yet is
    // drawn at 0f.
    val progressMap by container.offlineManager.progress.collectAsStateWithLifecycle()

    var confirmClear by remember { mutableStateOf(false) }

    // Bytes are converted with binary units: 3,145,728 bytes in total gives 3.0 MB. An empty list
    // sums to 0 and shows as 0.0MB.
    val totalMb = offlineItems.sumOf { it.sizeBytes } / (1024.0 * 1024.0)

    // The tracks keep the order of offlineItems, so the queue passed to play-all follows the order
    // shown on screen.
    val tracks = offlineItems.map { it.track }

    Box(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            item(key = "header") {
                OfflineHeader(
                    view = view,
                    container = container,
                    tracks = tracks,
                    onOpenPlayer = onOpenPlayer,
                    onClose = onClose,
                    totalMb = totalMb,
                    offlineItemsCount = offlineItems.size,
                    onConfirmClear = { confirmClear = true },
                )
            }

            // 正在下载
            if (downloading.isNotEmpty()) {
                item(key = "downloading-title") { DownloadingTitle() }
                // The keys get "dl-" and "item-" prefixes because LazyColumn keys must be unique
                // across all sections. Without the prefixes, a task id equal to a track id would
                // collide and throw.
                items(
                    downloading,
                    key = { "dl-${it.id}" },
                ) { task ->
                    val pct = progressMap[task.id] ?: 0f
                    DownloadingRow(task, pct)
                }
            }

            // There are three outcomes. With nothing at all, the empty view shows. With only
            // downloads, just the downloading section shows, with no list title or footer. With
            // saved items, the list and footer show whether or not downloads are running.
            if (offlineItems.isEmpty() && downloading.isEmpty()) {
                item(key = "empty") { EmptyOfflineView() }
            } else if (offlineItems.isNotEmpty()) {
                item(key = "list-title") { OfflineListTitle() }
                items(
                    offlineItems,
                    key = { "item-${it.track.id}" },
                ) { entry ->
                    val track = entry.track
                    OfflineRow(
                        item = entry,
                        track = track,
                        tracks = tracks,
                        container = container,
                        onOpenPlayer = onOpenPlayer,
                        scope = scope,
                    )
                }
                item(key = "hint") { TrafficHintFooter() }
            }
        }

        if (confirmClear) {
            // The dialog text reads offlineItems.size and totalMb on every recomposition, so the
            // numbers update if items change while the dialog is open.
            AlertDialog(
                onDismissRequest = { confirmClear = false },
                title = { Text("清空离线内容") },
                text = {
                    Text(
                        "将删除 ${offlineItems.size} 条已离线的内容（共 ${formatMb(totalMb)}），" +
                            "此操作不可撤销。",
                    )
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            confirmClear = false
                            scope.launch {
                                // confirmClear is reset before this launch, so the dialog closes
                                // immediately instead of staying up while the suspend call runs.
                                clearOfflineContent(container)
                            }
                        },
                    ) { Text("清空") }
                },
                dismissButton = {
                    TextButton(onClick = { confirmClear = false }) { Text("取消") }
                },
            )
        }
    }
}

/**
 * The switch to GB starts at exactly 1024 MB: 1536.0 gives "1.50GB", while 1023.9 stays
 * "1023.9MB". String.format uses the default locale, so the decimal separator follows the device
 * setting.
 */
internal fun formatMb(mb: Double): String = when {
    mb >= 1024.0 -> String.format("%.2fGB", mb / 1024)
    else -> String.format("%.1fMB", mb)
}

/** 顶部：返回、标题、占用空间，以及「全部播放」「清空」。 */
@Composable
private fun OfflineHeader(
    view: View,
    container: AppContainer,
    tracks: List<TrackDto>,
    onOpenPlayer: () -> Unit,
    onClose: () -> Unit,
    totalMb: Double,
    offlineItemsCount: Int,
    onConfirmClear: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 8.dp, vertical = 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClose) { Icon(Icons.Filled.ArrowBack, contentDescription = "返回") }
            Text("离线内容", style = MaterialTheme.typography.titleLarge)
        }
        Text(
            "$offlineItemsCount 首 · 共 ${formatMb(totalMb)}",
            modifier = Modifier.padding(horizontal = 12.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
        )
        // Play-all and clear appear only when at least one item is saved, so playQueue is never
        // called from here with an empty list.
        if (offlineItemsCount > 0) {
            Row(Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
                // The order is haptic feedback first, then queueing every track from index 0, then
                // navigating to the player.
                Button(onClick = {
                    view.hapticTap()
                    container.playerConnection.playQueue(tracks, 0)
                    onOpenPlayer()
                }) {
                    Icon(Icons.Filled.PlayArrow, contentDescription = null)
                    Text("全部播放")
                }
                Spacer(Modifier.width(10.dp))
                OutlinedButton(onClick = onConfirmClear) { Text("清空") }
            }
        }
    }
}

@Composable
private fun SectionTitle(text: String) {
    // Both section titles share this function, so their padding and style stay identical.
    Text(text, modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 14.dp, bottom = 4.dp), style = MaterialTheme.typography.titleSmall)
}

@Composable
private fun DownloadingTitle() = SectionTitle("正在下载")

@Composable
private fun OfflineListTitle() = SectionTitle("已下载")

@Composable
private fun EmptyOfflineView() = EmptyView("还没有离线内容\n在播放页点下载，没网也能听")

@Composable
private fun TrafficHintFooter() {
    // This footer is composed only below a non-empty saved list, as decided by the branch in
    // OfflineScreen.
    Text(
        "离线内容保存在本机，播放不消耗流量",
        modifier = Modifier.fillMaxWidth().padding(20.dp),
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.45f),
    )
}
