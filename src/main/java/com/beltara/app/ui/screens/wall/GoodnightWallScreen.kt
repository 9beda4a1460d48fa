/*
 * Shows the goodnight wall: a header with today's count, latest and hot tabs, a message list, and
 * an input row for posting. All state lives in remembered holders inside GoodnightWallScreen. A
 * LaunchedEffect keyed on the tab and a refresh counter reloads from container.wallRepo, so
 * changing either one is how reloads happen. Like overrides are kept locally by message id and
 * cleared on each successful load. Posting runs sendWallPost in the screen's coroutine scope with
 * those holders, and goodnightWallRequireLogin decides from an error's message whether to send the
 * user to login.
 */
package com.beltara.app.ui.screens.wall

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.beltara.app.BeltaraApp
import com.beltara.app.data.remote.WallMessageDto
import com.beltara.app.data.remote.WallResponse
import com.beltara.app.ui.components.EmptyView
import com.beltara.app.ui.components.ErrorView
import com.beltara.app.ui.components.LoadingView
import com.beltara.app.util.UiState
import kotlinx.coroutines.launch

/** 晚安墙：今日人数、最新 / 最热留言、点赞与发一句晚安。 */
@Composable
fun GoodnightWallScreen(onBack: () -> Unit, onNavigateLogin: () -> Unit) {
    val context = LocalContext.current
    val view = LocalView.current
    val container = (context.applicationContext as BeltaraApp).container
    val scope = rememberCoroutineScope()
    // The tab value, "latest" or "hot", is passed unchanged to wallRepo.list.
    val tab = remember { mutableStateOf("latest") }
    // Used only as an effect key. Incrementing it reloads even when the tab is unchanged.
    val refreshKey = remember { mutableIntStateOf(0) }
    val state = remember { mutableStateOf<UiState<WallResponse>>(UiState.Loading) }
    val todayCount = remember { mutableIntStateOf(0) }
    val input = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    // 本地点赞覆盖：id → (已赞, 赞数)，重新加载时清空
    val likedOverrides = remember { mutableStateMapOf<Long, Pair<Boolean, Int>>() }

    // A change of either key cancels any running load and starts a new one. Loading is set first,
    // so the old list disappears.
    LaunchedEffect(tab.value, refreshKey.intValue) {
        state.value = UiState.Loading
        container.wallRepo.list(tab.value)
            .onSuccess {
                // Overrides are cleared only on success. They would otherwise sit on top of the
                // fresh server counts.
                likedOverrides.clear()
                // The count is held apart from state, so the header keeps the last number while a
                // reload shows Loading or Error.
                todayCount.intValue = it.todayCount
                state.value = UiState.Success(it)
            }
            .onFailure { state.value = UiState.Error(it.message ?: "加载失败") }
    }

    // imePadding keeps the input row above the soft keyboard.
    Column(Modifier.fillMaxSize().statusBarsPadding().imePadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
            Column(Modifier.weight(1f)) {
                Text("晚安墙", style = MaterialTheme.typography.titleLarge)
                Text("今天已有 ${todayCount.intValue} 人在这里说晚安", style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.65f))
            }
        }
        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for ((value, label) in listOf("latest" to "最新", "hot" to "最热")) {
                val selected = tab.value == value
                Text(
                    label,
                    modifier = Modifier.clip(RoundedCornerShape(999.dp))
                        .background(if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onBackground.copy(alpha = 0.07f))
                        .clickable { tab.value = value }
                        .padding(horizontal = 14.dp, vertical = 7.dp),
                    color = if (selected) Color.White else MaterialTheme.colorScheme.onBackground.copy(alpha = 0.75f),
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when (val s = state.value) {
                is UiState.Loading -> LoadingView(Modifier.fillMaxSize())
                is UiState.Error -> ErrorView(s.message, onRetry = { refreshKey.intValue += 1 })
                is UiState.Success -> if (s.data.items.isEmpty()) EmptyView("还没有人留言，来说第一句晚安吧") else {
                    val items = s.data.items
                    LazyColumn(
                        Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        val bubble = WallItemContent(items, likedOverrides, view, scope, container, context, onNavigateLogin)
                        // Keys are message ids. Each bubble is drawn by a renderer that holds the
                        // overrides, scope and login callback.
                        items(items.size, WallItemsKey({ (it as WallMessageDto).id }, items), WallItemsContentType(WallItemsDefaultContentType, items)) { bubble(this, it) }
                    }
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = input.value,
                onValueChange = { if (it.length <= 200) input.value = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("写一句晚安…") },
                maxLines = 3,
            )
            Button(
                onClick = {
                    sending.value = true
                    scope.launch { sendWallPost(container, input, todayCount, state, tab, refreshKey, context, onNavigateLogin, sending) }
                },
                enabled = input.value.isNotBlank() && !sending.value,
                modifier = Modifier.padding(start = 8.dp),
            ) { Text("贴上墙") }
        }
    }
}

/** 一条留言气泡：内容、昵称与时间、点赞。 */
@Composable
internal fun WallBubble(m: WallMessageDto, isLiked: Boolean, likes: Int, indent: Dp, onLike: () -> Unit) {
    // The end padding is 28dp minus indent, so the total horizontal inset is always 28dp. For
    // example, indent 8dp gives start 8 and end 20, which shifts the bubble without changing its
    // width.
    Column(
        Modifier.fillMaxWidth().padding(start = indent, end = 28.dp - indent)
            .clip(RoundedCornerShape(topStart = 4.dp, topEnd = 18.dp, bottomEnd = 18.dp, bottomStart = 18.dp))
            .background(MaterialTheme.colorScheme.surface).padding(14.dp),
    ) {
        Text(m.content, style = MaterialTheme.typography.bodyLarge)
        Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Replaces 'T' with a space and keeps the first 16 characters, which for an ISO-8601
            // timestamp leaves the date, hours and minutes but drops seconds.
            Text("${m.nickname} · ${m.createdAt.replace('T', ' ').take(16)}", style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f), modifier = Modifier.weight(1f))
            Row(
                Modifier.clip(RoundedCornerShape(999.dp)).clickable(onClick = onLike).padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon, its description and its tint all follow isLiked. likes is shown as
                // given.
                Icon(if (isLiked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder, contentDescription = if (isLiked) "取消点赞" else "点赞",
                    tint = if (isLiked) Color(0xFFEF6C7A) else MaterialTheme.colorScheme.onBackground.copy(alpha = 0.5f), modifier = Modifier.size(16.dp))
                Text("$likes", style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(start = 4.dp))
            }
        }
    }
}

internal fun goodnightWallToast(ctx: Context, msg: String) {
    // Short toast helper used by this screen's error paths.
    Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
}

/** 未登录（401）时提示并去登录页，返回 true；其他错误返回 false 交给调用方。 */
internal fun goodnightWallRequireLogin(navToLogin: () -> Unit, ctx: Context, e: Throwable): Boolean {
    // The match is on message text only: any message containing "401" or "登录" anywhere counts. A
    // null message becomes empty and returns false.
    val msg = e.message.orEmpty()
    if ("401" !in msg && "登录" !in msg) return false
    goodnightWallToast(ctx, "请先登录")
    navToLogin()
    return true
}
