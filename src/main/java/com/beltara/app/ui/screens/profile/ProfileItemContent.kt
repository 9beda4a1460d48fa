/*
 * Renders a tappable profile card inside a lazy list and loads its avatar from a remote URL.
 * ProfileItemContent reads every value from State holders during composition, so the card
 * recomposes when any of them changes. It hands the avatar string to rememberRemoteBitmap, which
 * fetches and decodes the image on the IO dispatcher and yields null until then. Tapping the row
 * calls navToUserProfile, while the trailing edit button calls navToEditProfile.
 */
package com.beltara.app.ui.screens.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import android.graphics.BitmapFactory
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Profile header card: avatar, nickname, login source, bio and a link to the user's home page.
@Composable
internal fun LazyItemScope.ProfileItemContent(
    navToUserProfile: (Long) -> Unit,
    userId: State<Long>,
    navToEditProfile: () -> Unit,
    avatar: State<String>,
    nickname: State<String?>,
    provider: State<String?>,
    email: State<String?>,
    bio: State<String>
) {
    // The row is clickable only for a positive userId, so an id of 0 or below disables navigation;
    // clip comes before background so the surface color fills the rounded shape, and padding after
    // clickable keeps the padded margin tappable.
    Row(modifier = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(24.dp))
        .background(MaterialTheme.colorScheme.surface)
        .clickable(
            enabled = userId.value > 0L
        ) {
            // userId.value is read when the tap happens, so the id current at that moment is
            // passed.
            navToUserProfile(
                userId.value
            )
        }
        .padding(18.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {

        // The 56dp primary-to-secondary gradient circle shows behind the initial and whenever no
        // bitmap is available.
        Box(modifier = Modifier
            .size(56.dp)
            .background(
                brush = Brush.linearGradient(
                    colors = listOf(
                        MaterialTheme.colorScheme.primary,
                        MaterialTheme.colorScheme.secondary
                    )
                ),
                shape = CircleShape
            ), contentAlignment = Alignment.Center) {

            val avatarUrl = avatar.value
            // Blank URLs, including whitespace-only ones, become null so no network request is
            // made.
            val bitmap = rememberRemoteBitmap(
                if (
                    avatarUrl.isBlank()
                ) null
                else
                    avatarUrl
            )
            if (bitmap != null) {
                Image(
                    bitmap = bitmap,
                    contentDescription = "头像",
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(CircleShape),
                    contentScale = ContentScale.Crop
                )
            }
            else {
                // Fallback: first character of the nickname
                Text(text = (nickname.value ?: "梦").take(1), color = Color.White, style = MaterialTheme.typography.titleLarge)
            }
        }
        // weight(1f) gives the text column the width left after the avatar and trailing items, so
        // with maxLines = 1 long text ellipsizes instead of pushing those items off the row.
        Column(modifier = Modifier
            .weight(1f).padding(start = 14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(text = nickname.value ?: "声梦用户", style = MaterialTheme.typography.titleMedium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
                )
            // "wechat" and "guest" providers get fixed labels; any other provider, null included,
            // shows the email, or an empty line when email is null.
            Text(text = when (provider.value) {
                "wechat" -> "微信登录"
                "guest" -> "游客登录 · 本机设备"
                else -> email.value ?: ""
            }, color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.75f), style = MaterialTheme.typography.bodySmall,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1)
            // An empty or whitespace-only bio shows a prompt instead, drawn at alpha 0.48 rather
            // than 0.62 so it reads as a placeholder.
            Text(text = if (bio.value.isNotBlank()) bio.value else "还没有简介，点这里去写一句 →", color = MaterialTheme.colorScheme.onBackground.copy(alpha = if (bio.value.isNotBlank()) 0.62f else 0.48f), style = MaterialTheme.typography.labelSmall,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1)
        }
        Text(text = "主页 ›", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
        // The button handles its own tap, so pressing it opens editing rather than triggering the
        // row's profile navigation.
        IconButton(onClick = navToEditProfile) {
            Icon(imageVector = Icons.Filled.Edit, contentDescription = null)
        }
    }
}

/** 头像等远程图片：url 为 null 或加载失败时返回 null，由调用方显示占位。 */
@Composable
internal fun rememberRemoteBitmap(url: String?): ImageBitmap? = produceState<ImageBitmap?>(null, url) {
    // Keyed on url, the producer restarts and cancels any running load when url changes; the held
    // state is not recreated, so the previous bitmap stays until the new load assigns its result.
    value = url?.let {
        // runCatching turns any exception from the URL or stream into null, decodeStream also
        // gives null for undecodable data, and use closes the stream either way.
        withContext(Dispatchers.IO) { runCatching { URL(it).openStream().use { s -> BitmapFactory.decodeStream(s)?.asImageBitmap() } }.getOrNull() }
    }
}.value
