/*
 * Renders the profile screen's menu as a rounded card of rows separated by dividers. The rows sit
 * inside a lazy list item. Each row's trailing text comes from the shared ui state (sleep streak,
 * weekly focus time, and counts of favorites, playlists, history, creations and invites) or from
 * the offline count and size label passed in. A click does one of three things: it calls a
 * navigation lambda, writes the shared section state so the parent can show another list, or sets
 * showInvite to true. The playlists row also asks the view model to load playlists.
 */
package com.beltara.app.ui.screens.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Holds State and MutableState objects rather than plain values, so each read of ui.value or
 * userId.value happens during composition or at click time.
 */
internal class ProfileMenuCard(
    private val userId: State<Long>,
    private val navToUserProfile: (Long) -> Unit,
    private val navToEditProfile: () -> Unit,
    private val navToCheckin: () -> Unit,
    private val navToFocus: () -> Unit,
    private val viewModel: ProfileViewModel,
    private val offlineCount: Int,
    private val offlineSizeLabel: String,
    private val navToOffline: () -> Unit,
    private val navToFeedback: () -> Unit,
    private val ui: State<ProfileUiState>,
    private val section: MutableState<ProfileSection>,
    private val showInvite: MutableState<Boolean>
) {
  /**
   * Reading ui.value in this body ties recomposition of the card to changes in the shared ui
   * state.
   */
  @Composable
  operator fun invoke(
    scope: LazyItemScope
  ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(MaterialTheme.colorScheme.surface),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Keyed on the userId State holder, not on its value, so the lambda is kept while the
            // id changes; it still reads the current id when clicked.
            val onProfile = remember(
                key1 = userId,
                key2 = navToUserProfile
            ) { 
                {
                    // A userId of 0 or below makes the click a no-op, so navigation only gets
                    // positive ids.
                    if (userId.value > 0L) navToUserProfile(userId.value)
                }
            }
            MenuRow(
                title = "个人主页",
                icon = Icons.Filled.Person,
                trailing = "作品 · 收藏 · 关注",
                tint = Color(0xFF7C5CFF),
                onClick = onProfile
            )
            MenuDivider()
            MenuRow(
                title = "编辑资料",
                icon = Icons.Filled.Edit,
                trailing = "昵称 · 简介",
                tint = Color(0xFF4DD6C4),
                onClick = navToEditProfile
            )
            MenuDivider()
            MenuRow(
                title = "晚安打卡",
                icon = Icons.Filled.Bedtime,
                trailing = "🔥 " + (ui.value.sleep?.streak ?: 0),
                tint = Color(0xFF7C5CFF),
                onClick = navToCheckin
            )
            MenuDivider()
            // Focus time this week, rounded up to whole minutes
            val sec = ui.value.mind?.focus?.weekSec ?: 0
            // Integer division after adding 59 rounds up. For example, 1 second gives 1 minute, 60
            // gives 1, 61 gives 2 and 0 gives 0. A result of 0 selects the fallback label.
            val mins = (sec + 59) / 60
            MenuRow(
                title = "专注与呼吸",
                icon = Icons.Filled.Timer,
                trailing = if (mins > 0) {
                    "本周 " + mins + " 分钟"
                } else {
                    "番茄钟 · 呼吸"
                },
                tint = Color(0xFF6E8BAA),
                onClick = navToFocus
            )
            MenuDivider()
            // Remembered with no keys, so one lambda instance is kept across recompositions. It
            // writes to the section holder captured when it was first created.
            val onFavorites = remember { 
                { section.value = ProfileSection.FAVORITES }
            }
            MenuRow(
                title = "我的收藏",
                icon = Icons.Filled.Favorite,
                trailing = ui.value.favorites.size.toString(),
                tint = Color(0xFFEF6C7A),
                onClick = onFavorites
            )
            MenuDivider()
            // The section is switched first and the load is requested after it; the lambda is
            // rebuilt only when the view model instance changes.
            val onPlaylists = remember(
                key1 = viewModel
            ) { 
                {
                    section.value = ProfileSection.PLAYLISTS
                    viewModel.loadPlaylists()
                }
            }
            MenuRow(
                title = "我的收藏夹",
                icon = Icons.Filled.LibraryMusic,
                trailing = if (ui.value.playlists.isEmpty()) {
                        "整理你的声音"
                } else {
                    // A list of 3 playlists gives "3 个"; an empty list shows the prompt text
                    // instead.
                    ui.value.playlists.size.toString() + " 个"
                },
                tint = Color(0xFFE8A23D),
                onClick = onPlaylists
            )
            MenuDivider()
            val onHistory = remember { 
                { section.value = ProfileSection.HISTORY }
            }
            MenuRow(
                title = "最近播放",
                icon = Icons.Filled.Schedule,
                trailing = ui.value.history.size.toString(),
                tint = Color(0xFF5B9BD5),
                onClick = onHistory
            )
            MenuDivider()
            // Keyed on navToOffline, so a new navigation lambda produces a new wrapper instead of
            // calling a stale one.
            val onOffline = remember(key1 = navToOffline) {
                { navToOffline() }
            }
            MenuRow(
                title = "离线畅听",
                icon = Icons.Filled.Download,
                trailing = if (offlineCount > 0) {
                        "$offlineCount 条 · $offlineSizeLabel"
                } else {
                    "下载到手机断网听"
                },
                tint = Color(0xFF4DD6C4),
                onClick = onOffline
            )
            MenuDivider()
            val onCreations = remember { 
                { section.value = ProfileSection.CREATIONS }
            }
            MenuRow(
                title = "我的创作",
                icon = Icons.Filled.AutoAwesome,
                trailing = ui.value.creations.size.toString(),
                tint = Color(0xFF9F7AEA),
                onClick = onCreations
            )
            MenuDivider()
            // A null invite or a count of 0 shows the gift emoji; otherwise the row shows the
            // count followed by "人".
            val inv = ui.value.invite
            // The click only sets showInvite to true; its lambda is remembered without keys, like
            // the favorites and history rows.
            MenuRow(
                title = "邀请好友",
                icon = Icons.Filled.Share,
                trailing = if ((inv?.count ?: 0) > 0) {
                    "${ui.value.invite?.count} 人"
                } else {
                    "🎁"
                },
                tint = Color(0xFF4DD6C4),
                onClick = remember { 
                    { showInvite.value = true }
                }
            )
            MenuDivider()
            // Unlike the offline row, this row passes the navigation lambda straight through with
            // no remembered wrapper.
            MenuRow(
                title = "意见反馈",
                icon = Icons.Filled.ChatBubble,
                trailing = "帮我们变得更好",
                tint = Color(0xFF5B9BD5),
                onClick = navToFeedback
            )
        }
  }
}
