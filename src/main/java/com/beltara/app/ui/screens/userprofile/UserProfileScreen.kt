/*
 * Shows one user's profile as a single scrolling list: a header card, a works/favorites tab
 * switch, the selected list, and a follower/following bottom sheet on top. All data comes from
 * UserProfileViewModel's ui flow, and each tap is passed back to the view model (refresh,
 * toggleFollow, setTab, openFollowSheet, closeFollowSheet, toggleFollowRow), so the composables
 * here only render state and forward events. The header and sheet share string codes with the view
 * model: "tracks"/"favorites" for the tab and "followers"/"following" for the sheet. Navigation is
 * left to the caller through the onClose, onOpenPlayer, onOpenEdit, onOpenUser and onRequireLogin
 * lambdas.
 */
package com.beltara.app.ui.screens.userprofile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.beltara.app.BeltaraApp
import com.beltara.app.data.remote.FollowUserDto
import com.beltara.app.ui.components.Avatar
import com.beltara.app.ui.components.EmptyView
import com.beltara.app.ui.components.LoadingView
import com.beltara.app.util.UiState

/**
 * 用户主页：头部卡片（渐变底、头像、作品/粉丝/关注/获赞四个数字、关注/编辑按钮）
 * + 作品/收藏两 Tab + 作品列表。
 *
 * 自己的主页隐藏关注按钮，显示"编辑资料"入口。点粉丝/关注数→打开粉丝/关注列表抽屉。
 */
@Composable
fun UserProfileScreen(
    userId: Long,
    onClose: () -> Unit,
    onOpenPlayer: () -> Unit,
    onOpenEdit: () -> Unit = {},
    onOpenUser: (Long) -> Unit = {},
    onRequireLogin: () -> Unit = {},
) {
    // The context is only used to reach the application object and its dependency container.
    val ctx = LocalContext.current
    // The application must be an BeltaraApp, or this cast throws.
    val container = (ctx.applicationContext as BeltaraApp).container
    // The factory lambda runs only when the current ViewModelStoreOwner has no
    // UserProfileViewModel yet, so later recompositions reuse the same instance and its loaded
    // state.
    val vm: UserProfileViewModel = viewModel { UserProfileViewModel(container, userId) }
    // Collection pauses while the lifecycle is below STARTED, and each new ui value recomposes
    // everything that reads state below.
    val state by vm.ui.collectAsStateWithLifecycle()

    // There is no top content padding because the hero card starts with its own close button row.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Fixed keys for the header, tabs and list slot keep item identity stable when the list
        // content switches between loading, error and data.
        item(key = "hero") {
            ProfileHeroCard(
                state = state,
                onBack = onClose,
                onRetry = { vm.refresh() },
                onFollowClick = { vm.toggleFollow(onRequireLogin) },
                onEditProfile = onOpenEdit,
                onShowFollows = { vm.openFollowSheet(it) },
            )
        }
        item(key = "tabs") {
            // Each cell takes half the row through weight(1f).
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                TabCell(label = "作品", selected = state.tab == "tracks", onClick = { vm.setTab("tracks") }, modifier = Modifier.weight(1f))
                TabCell(label = "收藏", selected = state.tab == "favorites", onClick = { vm.setTab("favorites") }, modifier = Modifier.weight(1f))
            }
        }
        // The branch picks the list for the active tab, for example tab "favorites" shows
        // state.favorites, and every other value also lands on favorites.
        val list = if (state.tab == "tracks") state.tracks else state.favorites
        // The Loading, Error and empty branches all use the key "list", so exactly one placeholder
        // item sits in that slot at a time.
        when (list) {
            is UiState.Loading -> item(key = "list") { LoadingView() }
            is UiState.Error -> item(key = "list") { ErrorItem(list, vm) }
            is UiState.Success -> {
                if (list.data.isEmpty()) {
                    item(key = "list") {
                        // The empty message depends on the tab in the same way as the list choice.
                        EmptyView(if (state.tab == "tracks") "TA 还没有发布作品" else "TA 还没有收藏内容")
                    }
                } else {
                    // Keys are prefixed with the tab ("tracks-7", "favorites-7") so the same track
                    // id in both lists never collides. They also stay apart from the fixed "hero",
                    // "tabs", "list" and "list-footer" keys. A repeated id inside one list would
                    // still break LazyColumn's unique-key rule.
                    // A tap hands the whole visible list to playback from the tapped item, then opens
                    // the player.
                    itemsIndexed(list.data, key = { _, t -> state.tab + "-" + t.id }) { i, _ ->
                        TrackItemContent(list.data, vm, list, onOpenPlayer)(this, i)
                    }
                    // The footer only appears for a non-empty list. For 23 works it reads "共 23
                    // 首作品".
                    item(key = "list-footer") {
                        Text(
                            if (state.tab == "tracks") "共 ${list.data.size} 首作品" else "共 ${list.data.size} 首收藏",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.5f),
                            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                        )
                    }
                }
            }
        }
    }

    // —— 粉丝 / 关注列表抽屉 ——
    state.followSheet?.let { kind ->
        FollowListSheet(
            which = kind,
            loading = state.followListLoading,
            items = state.followList,
            onDismiss = vm::closeFollowSheet,
            onOpenUser = onOpenUser,
            onToggleFollow = vm::toggleFollowRow,
        )
    }
}

/**
 * 头部卡片：渐变底 → 返回 + 头像 + 名字（自己主页显示"这是你的主页"副标题）
 * → 简介 → 作品/粉丝/关注/获赞四个数字 → 关注/编辑按钮。
 */
@Composable
private fun ProfileHeroCard(
    state: UserProfileUiState,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onFollowClick: () -> Unit,
    onEditProfile: () -> Unit,
    onShowFollows: (String) -> Unit,
) {
    // The theme colors are read once and reused for the gradient, the error text and the buttons.
    val colors = MaterialTheme.colorScheme
    // The order of modifiers matters: clip comes before background so the gradient gets rounded
    // corners, and padding comes after so the gradient also fills the padded edge. There is no top
    // padding, so the close button sits flush with the top.
    Box(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(
                Brush.verticalGradient(
                    listOf(colors.primary.copy(alpha = 0.22f), colors.secondary.copy(alpha = 0.10f)),
                ),
            )
            .padding(start = 18.dp, end = 18.dp, bottom = 18.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The close button stays outside the profile when-branch, so the user can leave even while
        // loading or after an error.
        Column {
            // 返回（在渐变上单独一行，不压头像）
            IconButton(onClick = onBack, modifier = Modifier.size(36.dp)) { Icon(Icons.Filled.Close, "返回", Modifier.size(20.dp)) }

            // Only the Success branch shows counts and buttons. Loading and Error replace the
            // whole body below the close button.
            when (val s = state.profile) {
                is UiState.Loading -> {
                    // The fixed 180dp height keeps the card near its loaded size while the spinner
                    // shows, which limits the jump when the data arrives.
                    Box(modifier = Modifier.fillMaxWidth().height(180.dp), contentAlignment = Alignment.Center) {
                        LoadingView()
                    }
                }
                is UiState.Error -> {
                    // The error body shows the message from UiState.Error. Tapping the second line
                    // calls onRetry, which the screen wires to vm.refresh().
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 28.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(s.message, color = colors.error)
                        Spacer(Modifier.height(8.dp))
                        Text("点击重试", color = colors.primary, modifier = Modifier.clickable(onClick = onRetry))
                    }
                }
                is UiState.Success -> {
                    // u is the loaded profile, and every field below is read from it.
                    val u = s.data
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The nickname is passed as the avatar fallback and the user id as its
                        // key.
                        Avatar(url = u.avatar, fallback = u.nickname, key = u.id, modifier = Modifier.size(72.dp))
                        Column(modifier = Modifier.weight(1f).padding(start = 14.dp)) {
                            Text(
                                u.nickname,
                                style = MaterialTheme.typography.titleLarge,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // take(10) keeps the first ten characters, which is the date part when
                            // createdAt is an ISO-8601 timestamp. A shorter string is kept whole,
                            // and an empty or blank value hides the join line.
                            val joinDate = u.createdAt.take(10).ifBlank { "" }
                            if (joinDate.isNotBlank()) {
                                Text(
                                    "加入于 $joinDate",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = colors.onBackground.copy(alpha = 0.62f),
                                    modifier = Modifier.padding(top = 3.dp),
                                )
                            }
                            // 自己主页醒目副标题
                            if (u.isSelf) {
                                Text(
                                    "这是你的主页",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = colors.secondary,
                                    modifier = Modifier.padding(top = 3.dp),
                                )
                            }
                        }
                    }
                    // bio
                    val bioTxt = if (u.bio.isNotBlank()) u.bio else if (u.isSelf) "还没有简介，写一句让大家认识你吧 →" else "TA 很神秘，什么也没留下"
                    // Placeholder text is dimmer (0.55 alpha) than a real bio (0.82). Only your
                    // own page with a blank bio makes the text a tap target that opens the editor.
                    Text(
                        bioTxt,
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.onBackground.copy(alpha = if (u.bio.isNotBlank()) 0.82f else 0.55f),
                        modifier = Modifier.fillMaxWidth().padding(top = 12.dp)
                            .then(if (u.isSelf && u.bio.isBlank()) Modifier.clickable { onEditProfile() } else Modifier),
                    )
                    Spacer(Modifier.height(14.dp))
                    // 作品 / 粉丝 / 关注 / 获赞
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Works and likes pass a null onClick, so StatCell shows them as plain
                        // numbers with no arrow.
                        StatCell(label = "作品", count = u.trackCount, onClick = null)
                        // The "followers" and "following" codes travel through openFollowSheet
                        // into state.followSheet and come back as FollowListSheet's which; the
                        // sheet compares only against "followers".
                        StatCell(label = "粉丝", count = u.followerCount, onClick = { onShowFollows("followers") })
                        StatCell(label = "关注", count = u.followingCount, onClick = { onShowFollows("following") })
                        StatCell(label = "获赞", count = u.likesReceived, onClick = null)
                    }
                    Spacer(Modifier.height(14.dp))
                    // 操作按钮
                    if (u.isSelf) {
                        // Your own page gets the edit entry instead of a follow button, so
                        // toggleFollow is never offered for yourself here.
                        OutlinedButton(
                            onClick = onEditProfile,
                            modifier = Modifier.fillMaxWidth().height(42.dp),
                            shape = RoundedCornerShape(999.dp),
                        ) { Text("编辑资料", style = MaterialTheme.typography.labelLarge) }
                    } else {
                        // The button is disabled while state.followBusy is true, which blocks
                        // repeated taps until the current follow request settles.
                        Button(
                            onClick = onFollowClick,
                            modifier = Modifier.fillMaxWidth().height(42.dp),
                            enabled = !state.followBusy,
                            shape = RoundedCornerShape(999.dp),
                            colors = if (u.isFollowing) ButtonDefaults.buttonColors(
                                containerColor = colors.surface,
                                contentColor = colors.onBackground.copy(alpha = 0.8f),
                            ) else ButtonDefaults.buttonColors(),
                        ) {
                            Text(
                                if (u.isFollowing) "已关注" else "+ 关注",
                                style = MaterialTheme.typography.labelLarge,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * StatCell renders one count over its label. A non-null onClick makes the cell clickable, colors
 * the number with the primary color and adds " ›" to the label, so the clickable cells stand out
 * from the plain ones.
 */
@Composable
private fun StatCell(
    label: String,
    count: Int,
    onClick: (() -> Unit)?,
) {
    val colors = MaterialTheme.colorScheme
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // 可点击的数字用主色
        Text(
            countLabel(count),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            color = if (onClick != null) colors.primary else colors.onBackground,
        )
        Text(
            label + if (onClick != null) " ›" else "",
            style = MaterialTheme.typography.labelSmall,
            color = colors.onBackground.copy(alpha = 0.66f),
        )
    }
}

/**
 * countLabel shows counts of 10000 or more in units of 10000 with one decimal and a "w" suffix.
 * For example, 12345 gives 1.2345 and then "1.2w", 15560 rounds to "1.6w", and 9999 stays "9999".
 * format uses the default locale, so the decimal separator can differ.
 */
private fun countLabel(n: Int): String {
    return if (n >= 10000) "%.1fw".format(n / 10000f) else n.toString()
}

/**
 * TabCell renders one half of the tab switch. It always applies a gradient brush, a transparent
 * one when unselected, so the modifier chain stays the same in both states.
 */
@Composable
private fun TabCell(
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val bg = if (selected) Brush.linearGradient(listOf(colors.primary, colors.secondary))
    else Brush.linearGradient(listOf(Color.Transparent, Color.Transparent))
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(bg)
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Selected text uses a fixed Color literal rather than a theme color, while unselected
        // text follows onBackground at 0.75 alpha.
        Text(
            label,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            color = if (selected) Color(0xFF0E0C1A)
            else colors.onBackground.copy(alpha = 0.75f),
        )
    }
}

/**
 * 关注 / 粉丝列表抽屉 —— 头像 + 昵称 + bio + 行内关注/互关按钮。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FollowListSheet(
    which: String,                        // "followers" | "following"
    loading: Boolean,
    items: List<FollowUserDto>,
    onDismiss: () -> Unit,
    onOpenUser: (Long) -> Unit,
    onToggleFollow: (FollowUserDto) -> Unit,
) {
    // The sheet is composed only while state.followSheet is non-null, so it closes only once
    // onDismiss (vm.closeFollowSheet) leads that value back to null. skipPartiallyExpanded makes
    // it open straight to full height.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = MaterialTheme.colorScheme.surface,
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 24.dp)) {
            // The title adds the count only when the list is non-empty, for example "粉丝 12", or
            // just "粉丝" for none. Any which other than "followers" is titled as following.
            Text(
                if (which == "followers") "粉丝" + if (items.isNotEmpty()) " ${items.size}" else ""
                else "关注" + if (items.isNotEmpty()) " ${items.size}" else "",
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(Modifier.height(12.dp))
            // Loading is checked first, so items already in hand are hidden behind the spinner
            // until followListLoading turns false.
            when {
                loading -> Box(
                    modifier = Modifier.fillMaxWidth().height(160.dp),
                    contentAlignment = Alignment.Center,
                ) { LoadingView() }
                items.isEmpty() -> EmptyView(
                    if (which == "followers") "还没有粉丝，发个作品让大家认识你" else "还没有关注的人，去社区逛逛吧",
                )
                else -> LazyColumn(
                    modifier = Modifier.fillMaxWidth().height(360.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Rows are keyed by user id, so a repeated id in one response would break
                    // LazyColumn's unique-key rule. Tapping a row first dismisses the sheet and
                    // then opens that user's profile.
                    itemsIndexed(items, key = { _, u -> u.id }) { _, u ->
                        Row(
                            modifier = Modifier.fillMaxWidth()
                                .clip(RoundedCornerShape(12.dp))
                                .clickable { onDismiss(); onOpenUser(u.id) }
                                .padding(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The avatar fallback and key match the header's use of nickname and
                            // id.
                            Avatar(url = u.avatar, fallback = u.nickname, key = u.id, modifier = Modifier.size(44.dp))
                            Column(modifier = Modifier.weight(1f).padding(start = 10.dp)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(
                                        u.nickname,
                                        style = MaterialTheme.typography.bodyMedium,
                                        fontWeight = FontWeight.Bold,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                    // The 互关 badge appears only when the row's isMutual flag is
                                    // true.
                                    if (u.isMutual) {
                                        Spacer(Modifier.width(4.dp))
                                        Text(
                                            "互关",
                                            style = MaterialTheme.typography.labelSmall,
                                            color = MaterialTheme.colorScheme.primary,
                                            modifier = Modifier
                                                .clip(RoundedCornerShape(6.dp))
                                                .padding(horizontal = 5.dp, vertical = 1.dp),
                                        )
                                    }
                                }
                                // A blank bio leaves out the second line, so the row shrinks to
                                // just the nickname.
                                if (u.bio.isNotBlank()) {
                                    Text(
                                        u.bio,
                                        style = MaterialTheme.typography.labelSmall,
                                        color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                            }
                            // Your own row has no follow button. Every other row passes the whole
                            // FollowUserDto to onToggleFollow, which the screen wires to
                            // vm.toggleFollowRow.
                            if (!u.isSelf) {
                                OutlinedButton(
                                    onClick = { onToggleFollow(u) },
                                    modifier = Modifier.height(32.dp),
                                    shape = RoundedCornerShape(999.dp),
                                    contentPadding = PaddingValues(
                                        horizontal = 12.dp, vertical = 0.dp,
                                    ),
                                ) {
                                    // The label reads from the row's isFollowing, so it only
                                    // changes once the view model emits an updated followList.
                                    Text(
                                        if (u.isFollowing) "已关注" else "+ 关注",
                                        style = MaterialTheme.typography.labelSmall,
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
