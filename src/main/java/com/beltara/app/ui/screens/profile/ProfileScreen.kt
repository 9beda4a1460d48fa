/*
 * Builds the account page in two modes: on HOME, a LazyColumn of profile card, stats, sleep
 * check-in, listening entry, achievements, menu, settings, developer options and a login or logout
 * button; in any other section, a full-screen list of favorites, history, creations or playlists.
 * The open section is a saveable MutableState. The menu card can change it, and the back handler
 * and the section header reset it to HOME. Data comes from a ProfileViewModel built from the
 * application's container and read as lifecycle-aware state. Every playback tap hands tracks to
 * the view model and then navigates to the player. Playlist detail is a view-model field, so back
 * steps close an open detail before leaving the section.
 */
package com.beltara.app.ui.screens.profile

import android.app.TimePickerDialog
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.Vibration
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.beltara.app.BeltaraApp
import com.beltara.app.BuildConfig
import com.beltara.app.data.remote.HistoryItemDto
import com.beltara.app.data.remote.PlaylistDto
import com.beltara.app.data.remote.TrackDto
import com.beltara.app.ui.components.EmptyView
import com.beltara.app.ui.components.LoadingView
import com.beltara.app.ui.components.TrackCard
import com.beltara.app.ui.theme.categoryColors
import com.beltara.app.ui.update.UpdateDialog

/**
 * 「我的」页：资料卡、统计、打卡、聆听报告、成就、菜单与设置；收藏 / 最近播放 / 创作 / 收藏夹在页内切换，
 * 返回键回到主页部分。播放列表里的声音后进入播放页。
 */
@Composable
fun ProfileScreen(
    navToLogin: () -> Unit,
    navToListening: () -> Unit,
    navToFeedback: () -> Unit,
    navToOffline: () -> Unit,
    navToEditProfile: () -> Unit,
    navToUserProfile: (Long) -> Unit,
    navToCheckin: () -> Unit,
    navToFocus: () -> Unit,
    navToPlayer: () -> Unit,
) {
    // The cast means this screen only runs under BeltaraApp. The container feeds both the view
    // model's constructor and the offline list read below.
    val container = (LocalContext.current.applicationContext as BeltaraApp).container
    // The factory lambda runs only when no ProfileViewModel exists yet for this owner, so one
    // instance survives recomposition and configuration changes.
    val vm: ProfileViewModel = viewModel { ProfileViewModel(container) }
    // Kept as a State object rather than a delegated value, because several children receive the
    // State itself and read ui.value where they need it.
    val ui = vm.ui.collectAsStateWithLifecycle()
    val isLoggedIn by vm.isLoggedIn.collectAsStateWithLifecycle()
    val userId = vm.userId.collectAsStateWithLifecycle()
    val offline by container.offlineManager.items.collectAsStateWithLifecycle()
    // rememberSaveable keeps the open section across configuration changes and process recreation,
    // since an enum value can be saved in a Bundle.
    val section = rememberSaveable { mutableStateOf(ProfileSection.HOME) }
    // Plain remember, so the invite dialog is closed again after the activity is recreated.
    val showInvite = remember { mutableStateOf(false) }

    // A sign-in (or the return from the login page) reloads the account's lists.
    LaunchedEffect(isLoggedIn) { if (isLoggedIn) vm.refresh() }
    // Enabled only off HOME, so on HOME the back press falls through to outer navigation. Inside a
    // section, the first press closes an open playlist detail and the next one returns to HOME.
    BackHandler(section.value != ProfileSection.HOME) {
        if (ui.value.playlistDetail != null) vm.closePlaylistDetail() else section.value = ProfileSection.HOME
    }

    // Any non-HOME value replaces the whole home list with the section view. The menu card is
    // handed the section state.
    if (section.value != ProfileSection.HOME) {
        SectionContent(section, vm, ui.value, navToPlayer)
    } else LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            // Each profile field is collected as its own State and passed unread, so a change to
            // one field does not recompose this screen's body.
            ProfileItemContent(navToUserProfile, userId, navToEditProfile, vm.avatar.collectAsStateWithLifecycle(),
                vm.nickname.collectAsStateWithLifecycle(), vm.provider.collectAsStateWithLifecycle(),
                vm.email.collectAsStateWithLifecycle(), vm.bio.collectAsStateWithLifecycle())
        }
        item { StatCardsRow(ui) }
        item { SleepCheckinItem(navToCheckin, ui) }
        item { ListeningEntryItem(navToListening) }
        // AchievementsColumn(ui) yields an object whose Content member is called inside that
        // object's scope.
        item { with(AchievementsColumn(ui)) { Content() } }
        item {
            // Sums every offline item's bytes and divides by 1048576 (1024×1024). For example,
            // items totalling 5,242,880 bytes give "5.0MB", and an empty list gives "0.0MB".
            // String.format uses the default locale, so the decimal mark can differ.
            val sizeLabel = String.format("%.1fMB", offline.sumOf { it.sizeBytes } / 1048576.0)
            // ProfileMenuCard returns a function that is invoked with this item scope. It receives
            // the mutable section and showInvite states, the only shown path for HOME to switch to
            // a section or open the invite dialog.
            ProfileMenuCard(userId, navToUserProfile, navToEditProfile, navToCheckin, navToFocus, vm, offline.size,
                sizeLabel, navToOffline, navToFeedback, ui, section, showInvite)(this)
        }
        item { SettingsCard(vm, ui) }
        item { DeveloperOptionsItem(vm, ui) }
        item {
            // After logout, isLoggedIn turning false swaps in the login button. The LaunchedEffect
            // above reruns but does nothing, since it only refreshes on true.
            if (isLoggedIn) OutlinedButton(onClick = vm::logout, modifier = Modifier.fillMaxWidth()) { Text("退出登录") }
            else Button(onClick = navToLogin, modifier = Modifier.fillMaxWidth()) { Text("登录 / 注册") }
        }
    }

    // Placed outside the if/else, so the dialog stays on screen whichever mode is showing. Its
    // dismiss callback just clears the flag.
    if (showInvite.value) InviteDialog(vm, ui.value) { showInvite.value = false }
    // A non-null updateInfo shows the update dialog over either mode, with dismissUpdate as its
    // dismiss callback.
    ui.value.updateInfo?.let { UpdateDialog(it, vm::dismissUpdate) }
}

/** 设置：睡前提醒、摇晃暂停、检查更新。 */
@Composable
private fun SettingsCard(vm: ProfileViewModel, ui: State<ProfileUiState>) {
    // Needed to build the platform TimePickerDialog, which takes an Android Context.
    val context = LocalContext.current
    val reminderEnabled by vm.reminderEnabled.collectAsStateWithLifecycle()
    // reminderTime is a pair destructured into hour and minute. Every setReminder call passes all
    // three values, so toggling keeps the time and picking a time keeps the switch state.
    val (hour, minute) = vm.reminderTime.collectAsStateWithLifecycle().value
    val shakeEnabled by vm.shakeEnabled.collectAsStateWithLifecycle()
    // Remembered per view model so the click handler passed to the version row is not rebuilt on
    // every recomposition.
    val checkUpdate = remember(vm) { CheckUpdateReference(vm) }
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(MaterialTheme.colorScheme.surface)) {
        // Tapping the row and flipping the Switch both toggle the same setting. The row inverts
        // the current value; the Switch passes the new one.
        MenuRowBase("睡前提醒", Icons.Filled.NotificationsActive, Color(0xFF7C5CFF), { vm.setReminder(!reminderEnabled, hour, minute) }) {
            Switch(checked = reminderEnabled, onCheckedChange = { vm.setReminder(it, hour, minute) })
        }
        MenuDivider()
        // "%02d:%02d" pads both parts, so hour 7 and minute 5 show as "07:05".
        MenuRow(title = "提醒时间", icon = Icons.Filled.Schedule, trailing = "%02d:%02d".format(hour, minute), tint = Color(0xFF5B9BD5),
            onClick = { TimePickerDialog(context, { _, h, m -> vm.setReminder(reminderEnabled, h, m) }, hour, minute, true).show() })
        MenuDivider()
        MenuRowBase("摇一摇暂停", Icons.Filled.Vibration, Color(0xFF4DD6C4), { vm.setShakeEnabled(!shakeEnabled) }) {
            Switch(checked = shakeEnabled, onCheckedChange = vm::setShakeEnabled)
        }
        MenuDivider()
        // The title embeds the build's version name. Clicking the row runs the remembered
        // update-check handler, and the trailing slot shows its status from ui.
        MenuRowBase("当前版本 ${BuildConfig.VERSION_NAME}", Icons.Filled.SystemUpdate, Color(0xFFE8A23D), checkUpdate) {
            CheckUpdateLabel(ui)
        }
    }
}

/**
 * MenuRowBase with an optional trailing text at 60% alpha followed by a right arrow. When trailing
 * is null, only the arrow is drawn.
 */
@Composable
internal fun MenuRow(title: String, icon: ImageVector, trailing: String? = null, tint: Color, onClick: () -> Unit) {
    MenuRowBase(title, icon, tint, onClick) {
        if (trailing != null) {
            Text(trailing, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f))
        }
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null,
            tint = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.35f))
    }
}

/**
 * Shared row layout: the whole row is clickable, followed by a 32dp tinted icon tile and a title
 * that takes the remaining width. The caller's end content is drawn last, in RowScope.
 */
@Composable
private fun MenuRowBase(title: String, icon: ImageVector, tint: Color, onClick: () -> Unit, end: @Composable RowScope.() -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(32.dp).background(tint.copy(alpha = 0.16f), RoundedCornerShape(10.dp)), contentAlignment = Alignment.Center) {
            Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(18.dp))
        }
        // weight(1f) lets the title take all free width, which pushes the end slot to the right
        // edge.
        Text(title, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f).padding(start = 12.dp))
        end()
    }
}

@Composable
internal fun MenuDivider() {
    // The 60dp start inset equals 16dp row padding plus the 32dp icon tile plus 12dp title
    // padding, so the line begins under the titles rather than under the icons.
    HorizontalDivider(Modifier.padding(start = 60.dp), color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.06f))
}

/** 收藏 / 最近播放 / 创作 / 收藏夹（含收藏夹详情）。 */
@Composable
private fun SectionContent(section: MutableState<ProfileSection>, vm: ProfileViewModel, ui: ProfileUiState, navToPlayer: () -> Unit) {
    val context = LocalContext.current
    // Starts the given list at an index in the view model, then navigates. Every playback tap in
    // this view therefore leaves the screen.
    val play: (List<TrackDto>, Int) -> Unit = { tracks, index -> vm.playList(tracks, index); navToPlayer() }
    // Read from the ui snapshot passed in. A non-null detail overrides the section for the title,
    // the header actions and the list body.
    val detail = ui.playlistDetail
    // null: closed; "" for a new playlist, otherwise the name being renamed.
    var nameDialog by remember { mutableStateOf<String?>(null) }
    // Holds the playlist awaiting delete confirmation. Null hides the confirmation dialog.
    var pendingDelete by remember { mutableStateOf<PlaylistDto?>(null) }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // Same order as the BackHandler: an open detail is closed first, otherwise the view
            // returns to HOME.
            IconButton(onClick = { if (detail != null) vm.closePlaylistDetail() else section.value = ProfileSection.HOME }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
            }
            // The detail's name takes priority. Any section other than favorites, history and
            // creations gets the playlists title.
            val title = detail?.name ?: when (section.value) {
                ProfileSection.FAVORITES -> "我的收藏"
                ProfileSection.HISTORY -> "最近播放"
                ProfileSection.CREATIONS -> "我的创作"
                else -> "我的收藏夹"
            }
            Text(title, style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            if (detail != null) {
                // Opens the name dialog with the current, non-empty name, which the confirm
                // handler below treats as a rename.
                IconButton(onClick = { nameDialog = detail.name }) { Icon(Icons.Filled.Edit, contentDescription = "重命名") }
                // Disabled for an empty playlist. Otherwise it plays from the first track.
                IconButton(onClick = { play(detail.tracks, 0) }, enabled = detail.tracks.isNotEmpty()) {
                    Icon(Icons.Filled.PlayArrow, contentDescription = "全部播放")
                }
            }
        }
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            when (section.value) {
                // Favorites show the favorite toggle and creations do not, though both receive the
                // same toggle callback.
                ProfileSection.FAVORITES -> trackList(ui.favorites, play, true, vm::toggleFavorite, "还没有收藏，听到喜欢的点个 ❤")
                ProfileSection.CREATIONS -> trackList(ui.creations, play, false, vm::toggleFavorite, "还没有作品，去创作页做一段吧")
                ProfileSection.HISTORY -> {
                    // The empty-state item is added before the list. items with size 0 adds
                    // nothing, so only the placeholder shows.
                    if (ui.history.isEmpty()) item { EmptyView("最近没有播放记录") }
                    // Keys are history-entry ids, so one track can appear in several entries.
                    // LazyColumn requires these keys to be unique within the list.
                    items(ui.history.size, SectionListItemKey({ _, h -> (h as HistoryItemDto).id }, ui.history),
                        SectionListItemContentType(ui.history)) { i ->
                        TrackCard(track = ui.history[i].track, onClick = SectionPlayAction(play, ui, i),
                            onFavorite = SectionFavoriteAction(vm::toggleFavorite, ui.history[i]))
                    }
                }
                else -> if (detail != null) {
                    if (detail.tracks.isEmpty()) item { EmptyView("收藏夹还是空的") }
                    // Builds the row renderer once per composition. Removal passes this playlist's
                    // id along with the track to drop.
                    val row = PlaylistDetailItemContent(detail.tracks, { vm.removeFromPlaylist(detail.id, it) }, play, detail)
                    // Keys are track ids, which LazyColumn requires to be unique within the list.
                    items(detail.tracks.size, ListContentItemKey({ _, t -> t.id }, detail.tracks), ListContentItemContentType(detail.tracks)) { row(this, it) }
                } else {
                    // The empty string marks the name dialog as creating a new playlist.
                    val create = CreatePlaylistItem { nameDialog = "" }
                    item { create(this) }
                    // The loading row appears between the create row and whatever playlists are
                    // already in ui.
                    if (ui.playlistLoading) item { LoadingView() }
                    items(ui.playlists.size, ItemKeyLambda({ _, p -> (p as PlaylistDto).id }, ui.playlists), ItemContentTypeLambda(ui.playlists)) { i ->
                        val p = ui.playlists[i]
                        // Opening loads the detail into the view model. Play-all starts the
                        // playlist by id and navigates. Delete only stages the playlist for
                        // confirmation.
                        PlaylistRow(p, OpenPlaylistAction(vm::loadPlaylistDetail, p), PlayAllPlaylistAction({ id -> vm.playPlaylist(id); navToPlayer() }, p),
                            DeletePlaylistAction({ pendingDelete = it }, p))
                    }
                }
            }
        }
    }

    // Renaming needs both a non-empty initial name and an open detail. Every other confirm creates
    // a playlist, and only creation reports failure, with a toast. nameDialog is cleared before
    // either call.
    nameDialog?.let { initial ->
        NameDialog(if (initial.isEmpty()) "新建收藏夹" else "重命名收藏夹", initial, onDismiss = { nameDialog = null }) { name ->
            nameDialog = null
            if (detail != null && initial.isNotEmpty()) vm.renamePlaylist(detail.id, name)
            else vm.createPlaylist(name) { ok -> if (!ok) Toast.makeText(context, "创建失败", Toast.LENGTH_SHORT).show() }
        }
    }
    // The view model is called only from the confirm button. Confirm and dismiss both clear
    // pendingDelete to close the dialog.
    pendingDelete?.let { p ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            title = { Text("删除收藏夹") },
            text = { Text("确定删除「${p.name}」？里面的声音不会被删除。") },
            confirmButton = { TextButton(onClick = { vm.deletePlaylist(p.id); pendingDelete = null }) { Text("删除") } },
            dismissButton = { TextButton(onClick = { pendingDelete = null }) { Text("取消") } },
        )
    }
}

/**
 * Adds a placeholder item when tracks is empty, then one item per track keyed by track id. Each
 * row is drawn through a renderer built once for the whole list.
 */
private fun LazyListScope.trackList(
    tracks: List<TrackDto>, play: (List<TrackDto>, Int) -> Unit, showFavorite: Boolean,
    onToggleFavorite: (TrackDto) -> Unit, empty: String,
) {
    if (tracks.isEmpty()) item { EmptyView(empty) }
    val row = ListContentItemContent(tracks, play, tracks, showFavorite, onToggleFavorite)
    items(tracks.size, ListContentItemKey({ _, t -> t.id }, tracks), ListContentItemContentType(tracks)) { row(this, it) }
}

/** 收藏夹列表的一行：点开详情，右侧全部播放与删除。 */
@Composable
private fun PlaylistRow(p: PlaylistDto, onOpen: () -> Unit, onPlayAll: () -> Unit, onDelete: () -> Unit) {
    // The whole row opens the detail. Play-all is disabled when the playlist's trackCount field is
    // 0, without looking at any loaded track list.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(MaterialTheme.colorScheme.surface)
            .clickable(onClick = onOpen).padding(start = 16.dp, top = 10.dp, bottom = 10.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Uses the gradient from categoryColors("music") as the tile's background brush.
        Box(Modifier.size(38.dp).background(Brush.linearGradient(categoryColors("music")), RoundedCornerShape(11.dp)),
            contentAlignment = Alignment.Center) {
            Icon(Icons.Filled.LibraryMusic, contentDescription = null, modifier = Modifier.size(19.dp), tint = Color.White)
        }
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(p.name, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("${p.trackCount} 首", style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.66f))
        }
        IconButton(onClick = onPlayAll, enabled = p.trackCount > 0) { Icon(Icons.Filled.PlayArrow, contentDescription = "播放「${p.name}」") }
        IconButton(onClick = onDelete) { Icon(Icons.Filled.Delete, contentDescription = "删除「${p.name}」") }
    }
}

@Composable
private fun NameDialog(title: String, initial: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    // Unkeyed remember: the text starts from initial each time the dialog enters composition, and
    // nameDialog turning null removes it.
    var name by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { OutlinedTextField(value = name, onValueChange = { if (it.length <= 30) name = it }, singleLine = true, placeholder = { Text("收藏夹名称") }) },
        confirmButton = { TextButton(onClick = { onConfirm(name.trim()) }, enabled = name.isNotBlank()) { Text("确定") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/** 邀请好友：邀请码、邀请链接与已邀请的人。 */
@Composable
private fun InviteDialog(vm: ProfileViewModel, ui: ProfileUiState, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Keyed on Unit, so the invite loads once each time the dialog enters composition.
    LaunchedEffect(Unit) { vm.loadInvite() }
    val inv = ui.invite
    // Built only when an invite is loaded. The copy button and link text both depend on it.
    val link = inv?.let { vm.inviteLink(it.code) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("邀请好友") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // A loaded invite wins over the loading flag. Any state with no invite that is not
                // loading shows the login prompt.
                when {
                    inv != null -> {
                        Text("我的邀请码", style = MaterialTheme.typography.labelMedium)
                        Text(inv.code, style = MaterialTheme.typography.headlineSmall, color = MaterialTheme.colorScheme.primary)
                        Text(link.orEmpty(), style = MaterialTheme.typography.bodySmall)
                        Text("已邀请 ${inv.count} 人", style = MaterialTheme.typography.labelMedium)
                        inv.invitees.forEach { Text("· ${it.nickname}", style = MaterialTheme.typography.bodySmall) }
                    }
                    ui.inviteLoading -> Text("加载中…")
                    else -> Text("登录后即可生成你的邀请码")
                }
            }
        },
        confirmButton = {
            if (link != null) TextButton(onClick = {
                clipboard.setText(AnnotatedString(link))
                Toast.makeText(context, "邀请链接已复制", Toast.LENGTH_SHORT).show()
            }) { Text("复制链接") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
    )
}
