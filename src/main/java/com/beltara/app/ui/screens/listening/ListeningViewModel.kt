/*
 * Loads the user's listening statistics into a state flow that the screen observes, and plays a
 * chosen track as a one-item queue. Construction starts the first load. Each refresh reads the
 * stored token once, then posts either an error or the repository's result.
 */
package com.beltara.app.ui.screens.listening

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.beltara.app.data.remote.TrackDto
import com.beltara.app.di.AppContainer
import com.beltara.app.util.UiState

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ListeningViewModel(private val container: AppContainer) : ViewModel() {
    private val _ui = MutableStateFlow(ListeningUiState())
    val ui: StateFlow<ListeningUiState> = _ui.asStateFlow()

    init { refresh() }

    fun refresh() {
        viewModelScope.launch {
            val token = container.settings.token.first()
            // With no token, the repository is never called and the state becomes an Error asking
            // the user to log in.
            if (token == null) {
                _ui.update { it.copy(stats = UiState.Error("登录后才能看到你的聆听报告")) }
                return@launch
            }
            // A failure whose message is null falls back to a fixed generic error text.
            container.libraryRepo.listeningStats()
                .onSuccess { stats -> _ui.update { it.copy(stats = UiState.Success(stats)) } }
                .onFailure { e -> _ui.update { it.copy(stats = UiState.Error(e.message ?: "加载失败")) } }
        }
    }

    fun playTrack(track: TrackDto) {
        // Replaces the queue with just this track, starting at index 0.
        container.playerConnection.playQueue(listOf(track), 0)
    }
}
