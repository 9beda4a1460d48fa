/*
 * Backs a user profile screen: one StateFlow holds the profile, the "tracks" and "favorites"
 * lists, the current tab, the follow-button busy flag and a follower/following sheet. Every load
 * first marks its slot Loading, then fills it with Success or Error from a repository call
 * launched in viewModelScope. Every write goes through _ui.update with copy, so concurrent
 * coroutines each change only their own fields. Follow and favorite toggles patch the held data in
 * place instead of reloading it.
 */
package com.beltara.app.ui.screens.userprofile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.beltara.app.data.remote.FollowUserDto
import com.beltara.app.data.remote.TrackDto
import com.beltara.app.di.AppContainer
import com.beltara.app.util.UiState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class UserProfileViewModel(
    private val container: AppContainer,
    private val userId: Long,
) : ViewModel() {

    private val _ui = MutableStateFlow(UserProfileUiState())
    val ui: StateFlow<UserProfileUiState> = _ui.asStateFlow()

    init {
        refresh()
    }

    /**
     * Starts three independent loads, so the profile and both tab lists may finish in any order.
     */
    fun refresh() {
        loadProfile()
        loadTabList("tracks")
        loadTabList("favorites")
    }

    private fun loadProfile() {
        _ui.update { it.copy(profile = UiState.Loading) }
        viewModelScope.launch {
            container.libraryRepo.userProfile(userId)
                .onSuccess { p -> _ui.update { it.copy(profile = UiState.Success(p)) } }
                .onFailure { e -> _ui.update { it.copy(profile = UiState.Error(e.message ?: "加载失败")) } }
        }
    }

    /**
     * Any tab value other than "tracks" is treated as "favorites".
     */
    private fun loadTabList(tab: String) {
        if (tab == "tracks") _ui.update { it.copy(tracks = UiState.Loading) }
        else _ui.update { it.copy(favorites = UiState.Loading) }
        viewModelScope.launch {
            val r = if (tab == "tracks") container.libraryRepo.userTracks(userId) else container.libraryRepo.userFavorites(userId)
            r.onSuccess { list ->
                _ui.update {
                    if (tab == "tracks") it.copy(tracks = UiState.Success(list))
                    else it.copy(favorites = UiState.Success(list))
                }
            }.onFailure { e ->
                val err = UiState.Error(e.message ?: "加载失败")
                _ui.update {
                    if (tab == "tracks") it.copy(tracks = err) else it.copy(favorites = err)
                }
            }
        }
    }

    /**
     * Switching to the same tab does nothing. A new tab's list is requested again only while its
     * state is still Loading; a list already in Success or Error is left as it is.
     */
    fun setTab(tab: String) {
        if (_ui.value.tab == tab) return
        _ui.update { it.copy(tab = tab) }
        val cur = if (tab == "tracks") _ui.value.tracks else _ui.value.favorites
        if (cur is UiState.Loading) loadTabList(tab)
    }

    fun toggleFollow(navToLogin: () -> Unit) {
        // Does nothing until the profile has loaded, for the user's own profile, or while a
        // previous toggle is still running.
        val prof = (_ui.value.profile as? UiState.Success)?.data ?: return
        if (prof.isSelf || _ui.value.followBusy) return
        _ui.update { it.copy(followBusy = true) }
        viewModelScope.launch {
            val tok = container.settings.token.firstOrNull()
            // The busy flag is cleared before leaving for login so the button is not stuck
            // disabled.
            if (tok == null) { _ui.update { it.copy(followBusy = false) }; navToLogin(); return@launch }
            container.libraryRepo.toggleFollow(userId)
                .onSuccess { r ->
                    _ui.update { s ->
                        val np = (s.profile as? UiState.Success)?.data
                        s.copy(
                            followBusy = false,
                            profile = if (np != null) UiState.Success(np.copy(isFollowing = r.following, followerCount = r.followerCount)) else s.profile,
                        )
                    }
                }
                .onFailure { _ui.update { it.copy(followBusy = false) } }
        }
    }

    fun openFollowSheet(which: String) {
        // Clears the previous list first so an old sheet's users are never shown; on failure the
        // list stays empty and only the loading flag drops.
        _ui.update { it.copy(followSheet = which, followList = emptyList(), followListLoading = true) }
        viewModelScope.launch {
            val r = if (which == "followers") container.libraryRepo.userFollowers(userId) else container.libraryRepo.userFollowing(userId)
            r.onSuccess { list -> _ui.update { it.copy(followList = list, followListLoading = false) } }
                .onFailure { _ui.update { it.copy(followListLoading = false) } }
        }
    }

    fun closeFollowSheet() {
        // Only hides the sheet; followList is kept until the next openFollowSheet call.
        _ui.update { it.copy(followSheet = null) }
    }

    /** Flips the row optimistically, restores it on failure, then reloads the profile counts. */
    fun toggleFollowRow(row: FollowUserDto) {
        viewModelScope.launch {
            // Without a token this returns silently, with no login navigation, unlike
            // toggleFollow.
            container.settings.token.firstOrNull() ?: return@launch
            _ui.update { s ->
                s.copy(followList = s.followList.map { if (it.id == row.id) it.copy(isFollowing = !it.isFollowing) else it })
            }
            val r = container.libraryRepo.toggleFollow(row.id)
            // Restores the untouched row argument, which undoes the optimistic flip whatever the
            // list held.
            if (r.isFailure) {
                _ui.update { s ->
                    s.copy(followList = s.followList.map { if (it.id == row.id) row else it })
                }
            }
            // The counts are reloaded even after a failed toggle.
            delay(400)
            val profile = container.libraryRepo.userProfile(userId)
            if (profile.isSuccess) {
                val prof = profile.getOrThrow()
                // A profile that is Loading or Error is left alone so this reload cannot override
                // it.
                _ui.update { s ->
                    if (s.profile is UiState.Success) s.copy(profile = UiState.Success(prof)) else s
                }
            }
        }
    }

    fun playAll(tracks: List<TrackDto>, index: Int) {
        container.playerConnection.playQueue(tracks, index)
    }

    /**
     * A failed toggle changes nothing, neither the player nor the lists.
     */
    fun toggleFavorite(track: TrackDto) {
        viewModelScope.launch {
            container.libraryRepo.toggleFavorite(track)
                .onSuccess { fav ->
                    container.playerConnection.updateFavorite(track.id, fav)
                    _ui.update { s ->
                        s.copy(
                            tracks = withFavorite(track, fav, s.tracks),
                            favorites = withFavorite(track, fav, s.favorites),
                        )
                    }
                }
        }
    }

    /**
     * Matches by id. For example, a Success list with ids 1 and 2, dto id 2 and fav true yields
     * the same list with only track 2 marked favorite. Any state other than Success is returned
     * unchanged.
     */
    private fun withFavorite(dto: TrackDto, fav: Boolean, state: UiState<List<TrackDto>>): UiState<List<TrackDto>> {
        return if (state is UiState.Success) {
            UiState.Success(state.data.map { if (it.id == dto.id) it.copy(isFavorite = fav) else it })
        } else state
    }
}
