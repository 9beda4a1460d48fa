/*
 * Renders the community tab as one lazy list whose content switches on the ViewModel's tab value:
 * "latest" shows a row of topic chips and a feed of FeedCard items, and any other value shows a
 * numbered hot list of HotRankCard items. Each list handles Loading, Error and Success, and an
 * empty Success shows a placeholder. CommunityScreen owns the ViewModel and the single piece of
 * local state, commentTarget. FeedCard and HotRankCard keep no state and only call back into the
 * screen. Setting commentTarget from a feed card opens CommentsSheet, and each of the sheet's
 * close paths clears it again.
 */
package com.beltara.app.ui.screens.community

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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.beltara.app.BeltaraApp
import com.beltara.app.data.remote.TrackDto
import com.beltara.app.ui.components.Avatar
import com.beltara.app.ui.components.CommentsSheet
import com.beltara.app.ui.components.EmptyView
import com.beltara.app.ui.components.LoadingView
import com.beltara.app.ui.components.categoryIcon
import com.beltara.app.ui.theme.categoryColors
import com.beltara.app.util.UiState
import com.beltara.app.util.formatSeconds

/** 社区页：标签 latest 显示动态流，hot 显示热榜。 */
@Composable
fun CommunityScreen(
    onOpenPlayer: () -> Unit,
    onComposeClick: () -> Unit = {},
    onTopicClick: (String) -> Unit = {},
    onAuthorClick: (Long) -> Unit = {},
    onLoginClick: () -> Unit = {},
) {
    // The context is read during composition so the application object, and through it the shared
    // container, can be reached before the ViewModel exists.
    val context = LocalContext.current
    // This requires the application class to be BeltaraApp, or the cast throws.
    val container = (context.applicationContext as BeltaraApp).container
    // The factory lambda runs only when no CommunityViewModel exists yet for the current
    // ViewModelStoreOwner. Later recompositions get the same instance back, so the container is
    // captured once.
    val vm: CommunityViewModel = viewModel(factory = viewModelFactory { initializer { CommunityViewModel(container) } })
    // The State object is kept apart from the delegated value so that child items such as the chip
    // rows and FeedEmptyItem can be handed the State itself.
    val uiState = vm.ui.collectAsStateWithLifecycle()
    val ui by uiState
    val isLoggedIn by vm.isLoggedIn.collectAsStateWithLifecycle()
    // Held with remember only, so the open sheet lives as long as this composition. Null means no
    // sheet is shown.
    var commentTarget by remember { mutableStateOf<TrackDto?>(null) }    // 当前打开评论面板的作品

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The chip row is the first item in both branches, so it stays at the top whichever tab is
        // active.
        item { CommunityChipRow(vm, uiState) }

        // Only the exact string "latest" selects the feed. Every other tab value, including an
        // unknown one, falls through to the hot list.
        if (ui.tab == "latest") {
            item(key = "topics") { TopicChipsRow(uiState, vm) }
            // Copying the delegated property into a local val lets the when branches smart-cast s
            // to Loading, Error or Success.
            val s = ui.feed
            when (s) {
                is UiState.Loading -> item { LoadingView() }
                is UiState.Error -> item { FeedErrorItem(s, vm) }
                is UiState.Success -> if (s.data.isEmpty()) item { FeedEmptyItem(uiState) } else {
                    // Item keys are track ids, and LazyColumn requires keys to be unique. The feed
                    // therefore must not contain the same id twice. The index is passed on so the
                    // play action knows where in s.data to start.
                    items(s.data.size, key = { s.data[it].id }) { idx ->
                        val t = s.data[idx]
                        FeedCard(
                            track = t,
                            onClick = { PlayAllAction(vm, s, idx, onOpenPlayer) },
                            onLike = { LikeAction(vm, t) },
                            onComment = { commentTarget = t },  // 打开评论面板
                            onTopicClick = onTopicClick,
                            onAuthorClick = onAuthorClick,
                        )
                    }
                }
            }
        } else {
            // Copied to a local for the same smart-cast reason as the feed branch.
            val s = ui.hot
            when (s) {
                is UiState.Loading -> item { LoadingView() }
                is UiState.Error -> item { HotErrorItem(s, vm) }
                is UiState.Success -> if (s.data.isEmpty()) item { EmptyView("还没有热门作品") } else {
                    // The heading is its own item, placed ahead of the ranked items, so it is
                    // shown only when there is at least one hot track.
                    item { Text("热门榜", style = MaterialTheme.typography.titleMedium) }
                    // The "hot-" prefix makes these keys strings, for example id 7 gives "hot-7".
                    // They cannot clash with the plain numeric keys used by the feed branch. Rank
                    // is 1-based, so index 0 is shown as rank 1.
                    items(s.data.size, key = { "hot-${s.data[it].id}" }) { idx ->
                        HotRankCard(
                            rank = idx + 1,
                            track = s.data[idx],
                            onClick = { PlayAllHotAction(vm, s, idx, onOpenPlayer) },
                        )
                    }
                }
            }
        }
    }

    // 评论面板：未登录时先关闭面板再走登录回调；作者 id>0 才可跳转
    commentTarget?.let { t ->
        CommentsSheet(
            t,
            isLoggedIn,
            { commentTarget = null },
            { vm.onCommentPosted(t.id) },
            {
                // The sheet is cleared before leaving for login, so it is not still open on return.
                commentTarget = null
                onLoginClick()
            },
            { id: Long -> if (id > 0L) onAuthorClick(id) },
        )
    }
}

/**
 * Feed card for one track that holds no state of its own; every tap is passed back through the
 * callbacks. The outer card, the cover and the round play button all call the same onClick, so a
 * tap on any of them plays the track. Like and comment have their own buttons.
 */
@Composable
fun FeedCard(
    track: TrackDto,
    onClick: () -> Unit,
    onLike: () -> Unit,
    onComment: () -> Unit,
    modifier: Modifier = Modifier,
    onTopicClick: (String) -> Unit = {},
    onAuthorClick: (Long) -> Unit = {},
) {
    // The clip is applied before the background so the surface colour takes the rounded corners.
    // Clickable comes before padding, so the padded border is also tappable.
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(MaterialTheme.colorScheme.surface)
            .clickable(onClick = onClick)
            .padding(14.dp),
    ) {
        // 作者头像 + 昵称 + 话题标签 + AI 标签（话题/头像可点，authorId>0 才可进公开主页）
        Row(verticalAlignment = Alignment.CenterVertically) {
            // An author counts only when authorId is present and positive. For example, null or 0
            // leaves both the avatar and the name untappable.
            val hasAuthor = track.authorId != null && track.authorId > 0
            // The avatar gets its own fallback text, separate from the nickname fallback shown in
            // the text column beside it.
            Avatar(track.authorAvatar, track.authorNickname ?: "梦", track.authorId,
                Modifier.size(36.dp).then(if (hasAuthor) Modifier.clickable { onAuthorClick(track.authorId!!) } else Modifier))
            // Weight 1f lets the name column take the spare width, which pushes the topic and AI
            // tags to the end of the row.
            Column(Modifier.weight(1f).padding(start = 10.dp)
                .then(if (hasAuthor) Modifier.clickable { onAuthorClick(track.authorId!!) } else Modifier)) {
                Text(
                    track.authorNickname ?: "声梦用户",
                    style = MaterialTheme.typography.titleSmall,
                )
                // listOfNotNull drops a null categoryName, so in that case only the formatted
                // duration is shown, with no separator.
                Text(
                    listOfNotNull(track.categoryName, formatSeconds(track.durationSec)).joinToString(" · "),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.72f),
                )
            }
            // Both the topic tag and its trailing spacer appear only for a non-blank topic, so no
            // gap is left when there is no tag.
            if (track.topic.isNotBlank()) {
                Text(
                    "#${track.topic}",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.secondary,
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(MaterialTheme.colorScheme.secondary.copy(alpha = 0.14f))
                        .clickable { onTopicClick(track.topic) }
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                )
                Spacer(Modifier.width(6.dp))
            }
            // The tag appears only when source is exactly "ai". It is not clickable.
            if (track.source == "ai") {
                Text(
                    "AI 创作",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier
                        .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.14f), RoundedCornerShape(6.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        // 标题
        Text(
            track.title,
            style = MaterialTheme.typography.titleMedium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // 描述（非空才显示）
        track.description?.takeIf { it.isNotBlank() }?.let { d ->
            Spacer(Modifier.height(2.dp))
            Text(
                d,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.75f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
        Spacer(Modifier.height(10.dp))
        // 封面 + 播放图标
        Box(
            Modifier
                .fillMaxWidth()
                .height(92.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(Brush.linearGradient(categoryColors(track.categoryKey)))
                .clickable(onClick = onClick),
            contentAlignment = Alignment.TopStart,
        ) {
            // 左侧半透明大品类图标作封面占位
            Icon(
                categoryIcon(track.categoryKey),
                contentDescription = null,
                modifier = Modifier.align(Alignment.CenterStart).padding(start = 18.dp).size(52.dp),
                tint = Color.White.copy(alpha = 0.20f),
            )
            // This inner circle repeats the cover's onClick, so the play button reacts the same
            // way as the rest of the cover.
            Box(
                Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 14.dp)
                    .size(48.dp)
                    .background(Color.White.copy(alpha = 0.18f), CircleShape)
                    .clickable(onClick = onClick),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.PlayArrow, contentDescription = "播放", Modifier.size(30.dp), tint = Color.White)
            }
        }
        Spacer(Modifier.height(6.dp))
        // 操作数（点赞/评论可交互）
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Both the icon and its tint read track.isLiked. The heart changes only when a new
            // track value with a different isLiked reaches this card.
            IconButton(onClick = onLike, modifier = Modifier.size(36.dp)) {
                Icon(
                    if (track.isLiked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                    contentDescription = "点赞",
                    modifier = Modifier.size(19.dp),
                    tint = if (track.isLiked) Color(0xFFEF6C7A) else MaterialTheme.colorScheme.onBackground.copy(alpha = 0.78f),
                )
            }
            Text(track.likeCount.toString(), style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.8f))
            Spacer(Modifier.width(10.dp))
            // This button only calls onComment. The counts shown beside it come from the track as
            // passed in.
            IconButton(onClick = onComment, modifier = Modifier.size(36.dp)) {
                Icon(Icons.Filled.ChatBubbleOutline, contentDescription = "评论")
            }
            Text(track.commentCount.toString(), style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.8f))
            // The weighted spacer pushes the play count to the far end of the row.
            Spacer(Modifier.weight(1f))
            Text("▶ ${track.playCount}", style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.7f))
        }
    }
}

/**
 * Compact row for one hot-list entry: a rank number, a category icon tile, the title with a
 * subtitle, and the like and play counts. The whole row calls onClick.
 */
@Composable
fun HotRankCard(
    rank: Int,
    track: TrackDto,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(MaterialTheme.colorScheme.surface)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Ranks 1 to 3 get fixed colours. Every later rank uses the theme's onBackground colour at
        // reduced alpha.
        val rankColor = when (rank) {
            1 -> Color(0xFFFFB020) // 金
            2 -> Color(0xFFC0C8D8) // 银
            3 -> Color(0xFFD8926C) // 铜
            else -> MaterialTheme.colorScheme.onBackground.copy(alpha = 0.62f)
        }
        // %02d pads single digits to two places. Rank 3 shows "03" and rank 12 shows "12", while
        // rank 100 shows all three digits inside the same 44 dp slot.
        Text(
            text = String.format("%02d", rank),
            modifier = Modifier.width(44.dp),
            color = rankColor,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
        )
        Box(
            Modifier
                .size(44.dp)
                .background(Brush.linearGradient(categoryColors(track.categoryKey)), RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(categoryIcon(track.categoryKey), contentDescription = null, modifier = Modifier.size(22.dp), tint = Color.White)
        }
        // The weighted middle column takes the remaining width, so the counts at the end keep
        // their natural size.
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(
                track.title,
                style = MaterialTheme.typography.titleSmall,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The nickname part is never null because of its fallback. A null category or a blank
            // topic is dropped. For example, nickname "A", no category and topic "sleep" gives "A
            // · #sleep".
            Text(
                listOfNotNull(track.authorNickname ?: "声梦用户", track.categoryName, track.topic.takeIf { it.isNotBlank() }?.let { "#$it" })
                    .joinToString(" · "),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.72f),
                maxLines = 1,
            )
        }
        // Likes and plays share one label, for example 12 likes and 340 plays show as "♥12 ▶340".
        Text(
            text = "♥${track.likeCount} ▶${track.playCount}",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.72f),
        )
    }
}
