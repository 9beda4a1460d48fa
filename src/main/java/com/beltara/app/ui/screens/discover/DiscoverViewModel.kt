/*
 * Loads the discover screen's data from the library repository into one state flow and passes
 * track lists to the player connection. Refresh runs at construction and starts separate
 * coroutines for discover content, category counts, recommendations and sleep stats. Each
 * coroutine writes only its own field through an atomic update, so they may finish in any order
 * without overwriting one another. Login state and nickname mirror the settings flows.
 */
package com.beltara.app.ui.screens.discover

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.beltara.app.data.remote.TrackDto
import com.beltara.app.di.AppContainer
import com.beltara.app.util.UiState

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DiscoverViewModel(private val container: AppContainer) : ViewModel() {
    private val _ui = MutableStateFlow(DiscoverUiState())
    val ui: StateFlow<DiscoverUiState> = _ui.asStateFlow()
    /**
     * Reads as true until the token flow first emits, and stops collecting settings five seconds
     * after the last subscriber leaves.
     */
    val isLoggedIn = container.settings.token
        .map { it != null }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), true)

    val nickname = container.settings.nickname
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    init { refresh() }

    fun refresh() {
        viewModelScope.launch {
            _ui.update { it.copy(discover = UiState.Loading) }
            container.libraryRepo.discover()
                .onSuccess { response -> _ui.update { it.copy(discover = UiState.Success(response)) } }
                .onFailure { e -> _ui.update { it.copy(discover = UiState.Error(e.message ?: "加载失败")) } }
        }
        viewModelScope.launch {
            // A failure is ignored, so earlier category counts stay; if keys repeat, the last
            // count wins.
            container.libraryRepo.categories()
                .onSuccess { list ->
                    _ui.update { state -> state.copy(categoryCounts = list.associate { it.key to it.trackCount }) }
                }
        }
        viewModelScope.launch {
            _ui.update { it.copy(recommend = UiState.Loading) }
            container.libraryRepo.recommend(10)
                .onSuccess { response -> _ui.update { it.copy(recommend = UiState.Success(response)) } }
                .onFailure {
                    // The exception is dropped and a fixed message is shown instead.
                    _ui.update { it.copy(recommend = UiState.Error("推荐暂时不在服务区")) }
                }
        }
        refreshCheckin()
    }

    fun refreshCheckin() {
        viewModelScope.launch {
            // Reads the current token once; with none, sleep stats are not requested and any
            // earlier value stays.
            if (container.settings.token.first() == null) return@launch
            container.libraryRepo.sleepStats()
                .onSuccess { stats -> _ui.update { it.copy(sleepStats = stats) } }
        }
    }

    fun playDaily(track: TrackDto) {
        // Queues only this one track and starts at it.
        container.playerConnection.playQueue(listOf(track), 0)
    }

    fun playRecommended(tracks: List<TrackDto>, index: Int) {
        container.playerConnection.playQueue(tracks, index)
    }

    fun playSection(tracks: List<TrackDto>, index: Int) {
        container.playerConnection.playQueue(tracks, index)
    }

    fun playCollection(tracks: List<TrackDto>) {
        // An empty list is ignored rather than sent to the player.
        if (tracks.isNotEmpty()) {
            container.playerConnection.playQueue(tracks, 0)
        }
    }
}
