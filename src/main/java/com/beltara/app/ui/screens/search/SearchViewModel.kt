/*
 * Runs a search screen's state: typed text goes into a debounced flow whose collector calls
 * doSearch, which runs one repository request at a time and writes results, loading and error
 * flags into a single UI state flow. Hot keywords load once at construction, and history is read
 * live from settings and written on keyword taps and submits. Submitting searches at once while
 * also feeding the flow, so the later debounced emission is dropped by the lastKeyword check.
 */
package com.beltara.app.ui.screens.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.beltara.app.data.remote.TrackDto
import com.beltara.app.di.AppContainer
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SearchViewModel(private val container: AppContainer) : ViewModel() {

    private val _ui = MutableStateFlow(SearchUiState())
    val ui = _ui.asStateFlow()

    /** 搜索历史：从本地设置实时观察。 */
    val history: StateFlow<List<String>> =
        container.settings.searchHistory.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** 输入的查询关键字，防抖后触发搜索。 */
    private val queryFlow = MutableStateFlow("")
    /**
     * Trimmed keyword of the last search started; doSearch returns early on a match, so submitting
     * "abc" and then receiving the debounced "abc" sends only one request.
     */
    private var lastKeyword: String? = null
    private var searchJob: Job? = null

    init {
        loadHot()
        viewModelScope.launch {
            // debounce emits only after 300 ms without a new value, and distinctUntilChanged then
            // drops an emission equal to the previous one, so typing "ab", "abc", "ab" inside the
            // window after "ab" was searched emits nothing.
            queryFlow
                .debounce(300)
                .distinctUntilChanged()
                .collect { doSearch(it) }
        }
    }

    private fun loadHot() {
        viewModelScope.launch {
            container.libraryRepo.hotSearch().onSuccess { hot ->
                _ui.update { it.copy(hot = hot) }
            }
            // 失败就保留原列表，不弹错误提示
        }
    }

    /** 输入变化：更新 query 并投递到 queryFlow（防抖后自动触发搜索）。 */
    fun updateQuery(value: String) {
        _ui.update { it.copy(query = value) }
        queryFlow.value = value
    }

    /** 清除搜索框内容。 */
    fun clearQuery() = updateQuery("")

    /** 点击热搜词或历史词：填充输入框（防抖后触发搜索）并写入历史。 */
    fun searchKeyword(keyword: String) {
        _ui.update { it.copy(query = keyword) }
        queryFlow.value = keyword
        recordHistory(keyword)
    }

    /** 键盘搜索动作：立即触发搜索（不等防抖）并写入历史。 */
    fun submit() {
        // The query comes from the UI state, not from queryFlow, and blank input is ignored.
        val kw = _ui.value.query.trim()
        if (kw.isEmpty()) return
        queryFlow.value = kw
        doSearch(kw)
        recordHistory(kw)
    }

    /** 清空全部本地搜索历史。 */
    fun clearHistory() {
        viewModelScope.launch { container.settings.clearSearchHistory() }
    }

    /** 切换搜索结果中某首歌的收藏。 */
    fun toggleFavorite(track: TrackDto) {
        viewModelScope.launch {
            val result = container.libraryRepo.toggleFavorite(track)
            result.onSuccess { fav ->
                _ui.update { cur ->
                    cur.copy(results = cur.results.map { if (it.id == track.id) it.copy(isFavorite = fav) else it })
                }
            }
        }
    }

    /** 播放搜索结果：整组结果作为队列，从点击项开始。 */
    fun playResultAt(tracks: List<TrackDto>, index: Int) {
        container.playerConnection.playQueue(tracks, index)
    }

    private fun recordHistory(keyword: String) {
        viewModelScope.launch { container.settings.addSearchHistory(keyword) }
    }

    private fun doSearch(keyword: String) {
        val kw = keyword.trim()
        // Blank input cancels any running request and clears lastKeyword, so retyping the previous
        // keyword searches again.
        if (kw.isEmpty()) {
            searchJob?.cancel()
            _ui.update { it.copy(results = emptyList(), searched = false, error = null, searching = false) }
            lastKeyword = null
            return
        }
        // 关键词没变就不重复搜索。
        if (kw == lastKeyword) return
        lastKeyword = kw

        // A newer keyword cancels the earlier request, so its late reply cannot overwrite these results.
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            // The previous error is cleared while the new request runs, and the old results stay
            // visible until it finishes.
            _ui.update { it.copy(searching = true, error = null) }
            container.libraryRepo.tracks(search = kw).fold(
                onSuccess = { tracks ->
                    _ui.update { it.copy(results = tracks, searched = true, searching = false) }
                },
                onFailure = { e ->
                    // Forgetting the keyword lets the same text be submitted again after a failure.
                    lastKeyword = null
                    _ui.update { it.copy(searching = false, searched = true, error = e.message ?: "搜索失败") }
                },
            )
        }
    }
}
