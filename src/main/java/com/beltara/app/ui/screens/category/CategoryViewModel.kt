/*
 * Loads one category key's tracks into one observable state, starting at construction, and patches
 * that state when a favorite toggles. Each refresh moves from Loading to Success or Error, toggles
 * only change a loaded list, and playback goes straight to the player connection.
 */
package com.beltara.app.ui.screens.category

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.beltara.app.data.remote.TrackDto
import com.beltara.app.di.AppContainer
import com.beltara.app.util.UiState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** 按分类 Key 加载歌曲列表并处理播放与收藏。 */
class CategoryViewModel(
    private val container: AppContainer,
    private val categoryKey: String
) : ViewModel() {

    private val _ui = MutableStateFlow(CategoryUiState())
    val ui: StateFlow<CategoryUiState> = _ui.asStateFlow()

    init {
        refresh()
    }

    /** 重新拉取当前分类对应的歌曲列表。 */
    fun refresh() {
        viewModelScope.launch {
            // Any earlier list or error is cleared before the fetch.
            _ui.update { it.copy(tracks = UiState.Loading) }
            container.libraryRepo.tracks(categoryKey)
                .onSuccess { list ->
                    _ui.update { it.copy(tracks = UiState.Success(list)) }
                }
                .onFailure { e ->
                    _ui.update {
                        // A failure whose message is null still gets a non-null error text.
                        it.copy(tracks = UiState.Error(e.message ?: "加载失败"))
                    }
                }
        }
    }

    /** 以给定列表为队列，从指定索引开始播放。 */
    fun playAll(tracks: List<TrackDto>, index: Int) {
        container.playerConnection.playQueue(tracks, index)
    }

    /** 切换收藏状态，成功后更新列表中对应歌曲。 */
    fun toggleFavorite(track: TrackDto) {
        viewModelScope.launch {
            container.libraryRepo.toggleFavorite(track)
                .onSuccess { next ->
                    _ui.update { state ->
                        val list = (state.tracks as? UiState.Success)?.data ?: return@update state
                        val updated = list.map {
                            // Every entry sharing the toggled id gets the new flag, so duplicates
                            // change together.
                            if (it.id == track.id) it.copy(isFavorite = next) else it
                        }
                        state.copy(tracks = UiState.Success(updated))
                    }
                }
        }
    }
}
