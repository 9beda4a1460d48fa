/*
 * Shows a bottom sheet for putting one track into the user's playlists or taking it out of them,
 * and for making a new playlist from the same sheet. The host watches a shared nullable track and
 * opens the sheet only while a track is set. The sheet first loads the user's playlists, each
 * flagged with whether it already holds the track, into state owned by the sheet. Create and
 * toggle actions call the library repository and patch that same state on success, so the list
 * updates without a reload. Every way of closing the sheet goes through AddToPlaylist.dismiss().
 */
package com.beltara.app.ui.components

import android.widget.Toast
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.beltara.app.BeltaraApp
import com.beltara.app.data.remote.PlaylistDto
import com.beltara.app.data.remote.TrackDto
import com.beltara.app.di.AppContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

// 全局持有：待「加入歌单」的曲目；关闭时为 null。
object AddToPlaylist {
    /**
     * Setting a value equal to the current one emits nothing to collectors.
     */
    val track = MutableStateFlow<TrackDto?>(null)
    fun show(t: TrackDto) { track.value = t }
    fun dismiss() { track.value = null }
}

/**
 * Entry point placed once in the UI tree; it renders nothing while AddToPlaylist.track holds null
 * and the sheet for the held track otherwise.
 */
@Composable
fun AddToPlaylistHost(navToLogin: () -> Unit) {
    val ctx = LocalContext.current
    // Casting the application context means this only works when the running application is
    // BeltaraApp, since the dependency container comes from there.
    val container = (ctx.applicationContext as com.beltara.app.BeltaraApp).container
    val dto by AddToPlaylist.track.collectAsStateWithLifecycle()

    // The sheet lives only while a track is set, so each new track gets fresh remembered state and
    // its load effect runs again.
    dto?.let { track ->
        AddToPlaylistSheet(container, track, navToLogin)
    }
}

/**
 * Holds every piece of sheet state locally, so closing and reopening the sheet starts from a new
 * loading state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AddToPlaylistSheet(
    container: AppContainer,
    dto: TrackDto,
    navToLogin: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The initial value "" stands for the moment before the first token arrives; the branches
    // below treat "" as still checking, null as signed out and any other value as signed in.
    val token by container.settings.token.collectAsStateWithLifecycle(initialValue = "")

    val loading = remember { mutableStateOf(true) }
    val playlists = remember { mutableStateOf<List<PlaylistDto>>(emptyList()) }
    // Maps playlist id to whether the track is in that playlist; the rows read it and the create
    // and toggle actions write it.
    val contains = remember { mutableStateMapOf<Long, Boolean>() }
    val newName = remember { mutableStateOf("") }
    val creating = remember { mutableStateOf(false) }

    // Keyed on Unit, the load runs once each time the sheet enters composition, whatever the token
    // state is.
    LaunchedEffect(Unit) {
        loadPlaylists(scope, container, dto, contains, playlists, loading)
    }

    // Dismissing by swipe or a tap outside clears the shared track, which removes this composable
    // through the host.
    ModalBottomSheet(
        onDismissRequest = { AddToPlaylist.dismiss() },
        containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 20.dp).padding(bottom = 28.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            // 头部：品牌标签 + 目标曲
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(38.dp)
                        .background(
                            Brush.linearGradient(listOf(MaterialTheme.colorScheme.primary, MaterialTheme.colorScheme.secondary)),
                            RoundedCornerShape(12.dp),
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Filled.LibraryMusic,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = Color.White,
                    )
                }
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(
                        "收藏到歌单",
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        dto.title,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.72f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }

            when {
                // Still waiting for the first token value, so a spinner is shown rather than
                // flashing the signed-out prompt.
                token == "" -> {
                    Spacer(Modifier.height(16.dp))
                    Box(Modifier.fillMaxWidth().height(80.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(modifier = Modifier.size(26.dp))
                    }
                }
                // Signed out: the sheet offers only a way to log in.
                token == null -> {
                    Spacer(Modifier.height(14.dp))
                    Text(
                        "登录后即可把喜欢的声音收进自己的歌单",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.78f),
                    )
                    Spacer(Modifier.height(12.dp))
                    // Dismisses before navigating, so the sheet is already closed when the login
                    // screen appears.
                    Button(
                        onClick = { AddToPlaylist.dismiss(); navToLogin() },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Icon(
                            Icons.Filled.Add,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                        )
                        Spacer(Modifier.width(6.dp))
                        Text("去登录")
                    }
                }
                else -> {
                    Spacer(Modifier.height(14.dp))
                    // 新建歌单行
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Input that would push the name past 30 characters is dropped whole
                        // rather than cut off, so pasting 31 characters leaves the field as it
                        // was.
                        OutlinedTextField(
                            value = newName.value,
                            onValueChange = { if (it.length <= 30) newName.value = it },
                            placeholder = { Text("新收藏夹名称") },
                            singleLine = true,
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(14.dp),
                        )
                        Spacer(Modifier.width(10.dp))
                        // The add button turns to the brand gradient and becomes clickable only
                        // when the name has non-blank text and no create call is running, which
                        // stops double submits.
                        Box(
                            modifier = Modifier
                                .size(52.dp)
                                .clip(RoundedCornerShape(14.dp))
                                .background(
                                    if (newName.value.isNotBlank()) Brush.linearGradient(listOf(MaterialTheme.colorScheme.primary, MaterialTheme.colorScheme.secondary))
                                    else Brush.linearGradient(listOf(MaterialTheme.colorScheme.onBackground.copy(alpha = 0.08f), MaterialTheme.colorScheme.onBackground.copy(alpha = 0.08f))),
                                )
                                .clickable(enabled = newName.value.isNotBlank() && !creating.value) {
                                    // Runs in the sheet's composition scope, so the call is
                                    // cancelled if the sheet leaves composition.
                                    scope.launch {
                                        creating.value = true
                                        // Leading and trailing spaces are trimmed before sending;
                                        // the blank check above guarantees something is left after
                                        // trimming.
                                        container.libraryRepo.createPlaylist(newName.value.trim())
                                            .onSuccess { created ->
                                                playlists.value = listOf(created) + playlists.value
                                                // The new playlist goes to the top of the list and
                                                // starts out not holding the track; the typed name
                                                // is cleared only on success, so a failed name stays
                                                // to retry.
                                                contains[created.id] = false
                                                newName.value = ""
                                            }
                                            .onFailure {
                                                Toast.makeText(context, it.message ?: "新建失败", Toast.LENGTH_SHORT).show()
                                            }
                                        // Reset after both outcomes so the button is usable again
                                        // whether creation worked or not.
                                        creating.value = false
                                    }
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            if (creating.value) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(20.dp),
                                    color = Color.White,
                                )
                            } else {
                                Icon(
                                    Icons.Filled.Add,
                                    contentDescription = "新建收藏夹",
                                    tint = Color.White,
                                )
                            }
                        }
                    }

                    Spacer(Modifier.height(8.dp))
                    // The loading flag goes false once the fetch ends, successful or not, so a
                    // failed fetch falls through to the empty message below.
                    if (loading.value) {
                        Box(Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(modifier = Modifier.size(26.dp))
                        }
                    } else if (playlists.value.isEmpty()) {
                        Box(
                            Modifier.fillMaxWidth().padding(vertical = 26.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                "还没有收藏夹，先建一个吧",
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.66f),
                            )
                        }
                    } else {
                        // Height grows with the number of playlists up to four rows of 62 dp each
                        // (60 dp row plus 2 dp spacing) plus 8 dp; for example, 2 playlists give
                        // 132 dp, and 10 give 4 × 62 + 8 = 256 dp with the rest reached by
                        // scrolling.
                        LazyColumn(
                            modifier = Modifier.fillMaxWidth()
                                .height((playlists.value.size.coerceAtMost(4) * 62 + 8).dp),
                            state = rememberLazyListState(),
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                        ) {
                            // Keying by playlist id keeps each row's state attached to the right
                            // playlist when a new one is added at the top.
                            items(playlists.value, key = { it.id }) { p ->
                                val inPl = contains[p.id] ?: false
                                // 点击切换该曲目是否在此歌单中
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .height(60.dp)
                                        .clip(RoundedCornerShape(14.dp))
                                        .clickable {
                                            // The inPl value read during composition picks the
                                            // call, so a tap removes when the row shows a check
                                            // and adds when it shows a plus.
                                            scope.launch {
                                                val result = if (inPl) {
                                                    container.libraryRepo.removeFromPlaylist(p.id, dto.id)
                                                } else {
                                                    container.libraryRepo.addToPlaylist(p.id, dto.id)
                                                }
                                                // The map entry flips only after the server
                                                // confirms, so a failed call leaves the icon
                                                // unchanged and shows the error message or a
                                                // fallback text.
                                                result
                                                    .onSuccess { contains[p.id] = !inPl }
                                                    .onFailure {
                                                        Toast.makeText(context, it.message ?: "操作失败", Toast.LENGTH_SHORT).show()
                                                    }
                                            }
                                        }
                                        .padding(horizontal = 12.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Text(
                                        p.name,
                                        modifier = Modifier.weight(1f),
                                        style = MaterialTheme.typography.bodyLarge,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                    // Check in the primary color for playlists that hold the
                                    // track, and a faded plus for those that do not.
                                    Icon(
                                        if (inPl) Icons.Filled.Check else Icons.Filled.Add,
                                        contentDescription = null,
                                        tint = if (inPl) MaterialTheme.colorScheme.primary
                                        else MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Fetches the user's playlists with per-track membership and fills the sheet state; it launches in
 * the given scope and returns at once, so callers see results only through the state objects.
 */
private fun loadPlaylists(
    scope: kotlinx.coroutines.CoroutineScope,
    container: AppContainer,
    track: TrackDto,
    contains: SnapshotStateMap<Long, Boolean>,
    playlists: MutableState<List<PlaylistDto>>,
    loading: MutableState<Boolean>,
) {
    scope.launch {
        // On failure the list and map are left untouched, which at first load means an empty list.
        container.libraryRepo.playlists(track.id).onSuccess { list ->
            playlists.value = list
            // The map is cleared before refilling so it holds only ids from this response.
            contains.clear()
            // A null or false contains flag both count as not in the playlist.
            list.forEach { contains[it.id] = it.contains == true }
        }
        // Set after the result is handled, so the list is already filled by the time the spinner
        // goes away.
        loading.value = false
    }
}
