/*
 * Drives the sleep screen by publishing one SleepUiState flow that each action updates through
 * copy. Construction loads stats; check-in and goal saving each set a busy flag, call the
 * repository, then clear it, and both can reload the stats through refresh. Login status is
 * derived separately from the stored token.
 */
package com.beltara.app.ui.screens.sleep

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.beltara.app.di.AppContainer
import com.beltara.app.util.UiState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SleepViewModel(private val container: AppContainer) : ViewModel() {
    private val _ui = MutableStateFlow(SleepUiState())
    val ui: StateFlow<SleepUiState> = _ui.asStateFlow()

    val isLoggedIn: StateFlow<Boolean> = container.settings.token
        .map { it != null }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), true)

    init { refresh() }

    fun refresh() {
        viewModelScope.launch {
            // Resets to Loading on every call, so shown stats disappear until the reload ends.
            _ui.update { it.copy(stats = UiState.Loading) }
            container.libraryRepo.sleepStats()
                .onSuccess { s -> _ui.update { it.copy(stats = UiState.Success(s)) } }
                .onFailure { e -> _ui.update { it.copy(stats = UiState.Error(e.message ?: "加载失败")) } }
        }
    }

    fun checkin(mood: String, note: String) {
        viewModelScope.launch {
            // Clears the previous message so only this attempt's failure is shown.
            _ui.update { it.copy(submitting = true, message = null) }
            // A failed check-in keeps already loaded stats rather than replacing them with the
            // error, and shows the error as a message; only a success reloads the stats.
            container.libraryRepo.sleepCheckin(mood, note)
                .onSuccess { _ ->
                    _ui.update { it.copy(submitting = false, justCheckedIn = true) }
                    refresh()
                }
                .onFailure { e -> _ui.update { it.copy(submitting = false, message = e.message ?: "打卡失败", stats = if (it.stats is UiState.Success) it.stats else UiState.Error(e.message ?: "打卡失败")) } }
        }
    }

    fun setGoal(bedtime: String) {
        viewModelScope.launch {
            _ui.update { it.copy(savingGoal = true) }
            container.libraryRepo.setSleepGoal(bedtime)
                .onSuccess { _ -> _ui.update { it.copy(savingGoal = false) } }
                .onFailure { _ -> _ui.update { it.copy(savingGoal = false) } }
            // Runs after either outcome, so stats reload even when saving the goal failed.
            refresh()
        }
    }
}
