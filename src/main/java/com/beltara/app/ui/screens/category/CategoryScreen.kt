/*
 * Shows one category's collection page: a gradient header derived from the category key, then a
 * body chosen from the loading state of that category's tracks. A CategoryViewModel is built from
 * the application's container for this key, and its ui flow is collected with lifecycle awareness.
 * Each recomposition reads ui.tracks to show a loading, error, empty or list view. Tapping a track
 * passes the whole list and its index to the view model before onOpenPlayer runs, while the back
 * button only calls onClose.
 */
package com.beltara.app.ui.screens.category

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.beltara.app.BeltaraApp
import com.beltara.app.ui.components.EmptyView
import com.beltara.app.ui.components.ErrorView
import com.beltara.app.ui.components.LoadingView
import com.beltara.app.ui.components.TrackCard
import com.beltara.app.ui.components.categoryIcon
import com.beltara.app.ui.theme.categoryColors
import com.beltara.app.util.UiState

/**
 * 分类"声音合集页"，展示该分类下的音频列表。
 */
@Composable
fun CategoryScreen(
    categoryKey: String,
    title: String,
    onClose: () -> Unit,
    onOpenPlayer: () -> Unit = {},
) {
    val context = LocalContext.current
    // Assumes the application class is BeltaraApp; any other application class makes this cast
    // throw.
    val container = (context.applicationContext as BeltaraApp).container
    // The key includes categoryKey, so within one ViewModel store, opening categories "x" and then
    // "y" gives two separate view models instead of reusing the one built for "x". The factory
    // lambda runs only when no instance exists yet for that key.
    val vm: CategoryViewModel = viewModel(key = "category-$categoryKey") {
        CategoryViewModel(container, categoryKey)
    }
    // Collection pauses while the lifecycle is below STARTED, so the screen keeps the last value
    // it received until collection resumes.
    val ui by vm.ui.collectAsStateWithLifecycle()
    // The same key also selects the header icon below, so the header's colors and icon always
    // match the category shown.
    val gradient = categoryColors(categoryKey)

    Column(modifier = Modifier.fillMaxSize()) {
        // 头部封面：渐变背景 + 矢量图标
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(148.dp)
                .background(Brush.verticalGradient(gradient)),
        ) {
            // 右侧大号装饰图标
            Icon(
                imageVector = categoryIcon(categoryKey),
                contentDescription = null,
                tint = Color.White.copy(alpha = 0.16f),
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(12.dp)
                    .size(96.dp),
            )
            // statusBarsPadding applies only to this row. The gradient box still starts at the top
            // edge, and only the back button and caption are pushed down by the status bar inset.
            Row(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .statusBarsPadding()
                    .padding(top = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // onClose is the button's only action; this screen does no cleanup of its own
                // before leaving.
                IconButton(onClose) {
                    Icon(Icons.Outlined.ArrowBack, contentDescription = "返回", tint = Color.White)
                }
                Text(
                    "$title · 声音合集",
                    color = Color.White,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            Column(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = 20.dp, bottom = 16.dp),
            ) {
                Text(title, color = Color.White, style = MaterialTheme.typography.headlineSmall)
            }
        }

        // Binding the state to t lets the smart cast expose message on Error and data on Success.
        // Retrying from the error view calls vm.refresh.
        when (val t = ui.tracks) {
            is UiState.Loading -> LoadingView(Modifier.fillMaxSize())
            is UiState.Error -> ErrorView(t.message, onRetry = vm::refresh, modifier = Modifier.fillMaxSize())
            is UiState.Success -> {
                val list = t.data
                // An empty success list gets its own message instead of an empty LazyColumn, so
                // "no content" can be told apart from "still loading".
                if (list.isEmpty()) {
                    EmptyView("这个分类还没有内容", modifier = Modifier.fillMaxSize())
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 24.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Track ids serve as item keys, which keeps each card's identity stable
                        // when the list changes; LazyColumn throws if two tracks share an id.
                        // Tapping the third card calls playAll(list, 2) and then onOpenPlayer, so
                        // the queue is set before the player opens.
                        itemsIndexed(list, key = { _, track -> track.id }) { idx, track ->
                            TrackCard(
                                track = track,
                                onClick = {
                                    vm.playAll(list, idx)
                                    onOpenPlayer()
                                },
                                onFavorite = { vm.toggleFavorite(track) },
                            )
                        }
                    }
                }
            }
        }
    }
}
