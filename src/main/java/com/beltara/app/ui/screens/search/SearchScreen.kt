/*
 * Shows the search page driven by a SearchViewModel. Each edit goes to updateQuery, while the
 * keyboard's search action and the error view's retry both call submit. The view model's ui and
 * history flows decide what the body shows. The body checks in a fixed order: blank query first,
 * then searching, error, and a finished search with no hits, otherwise the result list.
 * HistoryChip and HotChip are pill-shaped keyword tap targets that run their onClick when tapped.
 */
package com.beltara.app.ui.screens.search

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.beltara.app.BeltaraApp
import com.beltara.app.ui.components.EmptyView
import com.beltara.app.ui.components.ErrorView
import com.beltara.app.ui.components.LoadingView

/**
 * 搜索页：顶部返回 + 输入框（输入防抖搜索，键盘搜索键立即搜索）。
 * 输入为空时显示搜索历史与热门搜索，否则显示结果列表。
 */
@Composable
fun SearchScreen(onClose: () -> Unit, onOpenPlayer: () -> Unit) {
    val container = (LocalContext.current.applicationContext as BeltaraApp).container
    // The initializer runs only when no SearchViewModel exists yet for the current owner; later
    // recompositions get the same instance and its state.
    val vm: SearchViewModel = viewModel { SearchViewModel(container) }
    // The State objects are kept undelegated so they can be handed to helper sections that read
    // them later; state is the delegated read used in this function.
    val uiState = vm.ui.collectAsStateWithLifecycle()
    val history = vm.history.collectAsStateWithLifecycle()
    val state by uiState

    Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 4.dp, end = 16.dp, top = 6.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onClose) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
            OutlinedTextField(
                value = state.query,
                onValueChange = vm::updateQuery,
                modifier = Modifier.weight(1f),
                placeholder = { Text("搜索声音、故事、冥想") },
                leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                trailingIcon = {
                    if (state.query.isNotEmpty()) {
                        // The clear button exists only while the query is non-empty.
                        IconButton(onClick = ClearQueryFunction(vm)) { Icon(Icons.Filled.Close, contentDescription = "清除") }
                    }
                },
                singleLine = true,
                shape = RoundedCornerShape(999.dp),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { vm.submit() }),
            )
        }

        when {
            // 输入为空：历史 + 热搜；两者都为空时留白。
            state.query.isBlank() -> Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp),
            ) {
                if (history.value.isNotEmpty()) SearchHistorySection(vm, history).Content()
                if (state.hot.isNotEmpty()) HotSearchSection(uiState, vm).Content()
            }
            // Because the blank check comes first, an empty query shows history and hot searches
            // even if searching or error is still set.
            state.searching -> LoadingView(Modifier.fillMaxSize())
            // Retry submits the same text again.
            state.error != null -> ErrorView(state.error!!, onRetry = vm::submit, modifier = Modifier.fillMaxSize())
            // The searched flag separates a finished search with no hits from one not yet run;
            // before any search, a non-blank query with no results falls through to the empty list
            // below.
            state.searched && state.results.isEmpty() -> EmptyView("没有找到相关的声音，换个词试试", Modifier.fillMaxSize())
            else -> {
                val results = state.results
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Items are keyed by track id, so ids must be unique within results, as lazy
                    // list keys must be; the keys also let rows keep their state when the list
                    // changes order.
                    items(
                        results.size,
                        key = IndexedKeyFunction({ _, t -> t.id }, results),
                        contentType = IndexedContentTypeFunction(results),
                    ) { index -> IndexedItemContent(results, vm, uiState, onOpenPlayer)(this, index) }
                }
            }
        }
    }
}

/** 历史词胶囊：点一下用这个词再搜一次。 */
@Composable
internal fun HistoryChip(keyword: String, onClick: () -> Unit) {
    // The clip comes before the background and clickable, so both the fill and the touch ripple
    // follow the pill shape. The padding comes after clickable, so the whole pill is tappable.
    Text(
        keyword,
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(MaterialTheme.colorScheme.surface)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
        style = MaterialTheme.typography.labelMedium,
    )
}

/** 热搜词胶囊：序号（前三名高亮）+ 关键词 + 搜索次数。 */
@Composable
internal fun HotChip(rank: Int, keyword: String, count: Int, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(MaterialTheme.colorScheme.surface)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Any rank of 3 or less gets the gold accent; 4 and up are drawn faded, like the count.
        Text(
            rank.toString(),
            color = if (rank <= 3) Color(0xFFE8C476) else MaterialTheme.colorScheme.onBackground.copy(alpha = 0.45f),
            style = MaterialTheme.typography.labelMedium,
        )
        Spacer(Modifier.width(6.dp))
        Text(keyword, style = MaterialTheme.typography.labelMedium)
        Spacer(Modifier.width(6.dp))
        Text(
            count.toString(),
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.45f),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
