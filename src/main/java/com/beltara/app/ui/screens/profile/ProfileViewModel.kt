/*
 * Backs the profile screen by combining two sources: stored settings republished as read-only
 * StateFlows, and one ProfileUiState holding lists and flags fetched through the container's
 * repositories. Each settings flow is shared with WhileSubscribed(5000), so its upstream keeps
 * running for five seconds after the last collector leaves. Actions launch coroutines in
 * viewModelScope and write results back with update, so completions arriving in any order change
 * only their own fields. Saving a server address persists it, rebuilds the API and refreshes,
 * while the init collector keeps the invite base address in step with the store.
 */
package com.beltara.app.ui.screens.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.beltara.app.data.local.SettingsStore
import com.beltara.app.data.remote.TrackDto
import com.beltara.app.di.AppContainer
import com.beltara.app.work.BedtimeReminderScheduler
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class ProfileViewModel(private val container: AppContainer) : ViewModel() {

    /**
     * Every write goes through update, which retries on conflict, so the concurrent loaders in
     * refresh cannot overwrite each other's fields.
     */
    private val _ui = MutableStateFlow(ProfileUiState())
    val ui: StateFlow<ProfileUiState> = _ui.asStateFlow()

    /**
     * Replaced by the init collector once the store emits; until then inviteLink builds links on
     * this literal.
     */
    private var currentServerUrl: String = "https://service.example"

    /**
     * Starts as true, so the screen treats the user as signed in until the token flow first emits.
     */
    val isLoggedIn = container.settings.token.map { it != null }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), true)
    val nickname = container.settings.nickname
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)
    val email = container.settings.email
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)
    val avatar = container.settings.avatar
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")
    val userId = container.settings.userId
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0L)
    val bio = container.settings.bio
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")
    val provider = container.settings.provider
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)
    val reminderEnabled = container.settings.reminderEnabled
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)
    /**
     * The hour and minute pair shown until the stored reminder time arrives.
     */
    val reminderTime = container.settings.reminderTime
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 22 to 30)
    val shakeEnabled = container.settings.shakeEnabled
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), true)

    init {
        viewModelScope.launch {
            // This collection lasts for the life of the view model, so every later stored change
            // also updates currentServerUrl.
            container.settings.serverUrl.collect { stored ->
                val url = stored ?: SettingsStore.DEFAULT_SERVER_URL
                currentServerUrl = url
                // Fills the input only while it is blank, so text the user is typing is never
                // overwritten by a later emission.
                _ui.update { state ->
                    if (state.serverUrlInput.isBlank()) state.copy(serverUrlInput = url) else state
                }
            }
        }
        refresh()
    }

    fun setShakeEnabled(enabled: Boolean) {
        viewModelScope.launch { container.settings.setShakeEnabled(enabled) }
    }

    /**
     * Six independent coroutines; a failed call leaves its field at the previous value rather than
     * clearing it.
     */
    fun refresh() {
        viewModelScope.launch {
            container.libraryRepo.favorites().onSuccess { l -> _ui.update { it.copy(favorites = l) } }
        }
        viewModelScope.launch {
            container.libraryRepo.history().onSuccess { l -> _ui.update { it.copy(history = l) } }
        }
        viewModelScope.launch {
            container.libraryRepo.myCreations().onSuccess { l -> _ui.update { it.copy(creations = l) } }
        }
        // The following need a logged-in user
        viewModelScope.launch {
            // first() reads the token once; when signed out, the call is skipped and the field
            // keeps its current value.
            if (container.settings.token.first() == null) return@launch
            container.libraryRepo.playlists().onSuccess { l -> _ui.update { it.copy(playlists = l) } }
        }
        viewModelScope.launch {
            if (container.settings.token.first() == null) return@launch
            container.libraryRepo.sleepStats().onSuccess { s -> _ui.update { it.copy(sleep = s) } }
        }
        viewModelScope.launch {
            if (container.settings.token.first() == null) return@launch
            container.libraryRepo.mindStats().onSuccess { m -> _ui.update { it.copy(mind = m) } }
        }
    }

    /** Save the reminder settings and schedule or cancel the bedtime reminder. */
    fun setReminder(enabled: Boolean, hour: Int, minute: Int) {
        viewModelScope.launch {
            // The settings are persisted before scheduling, so the stored values and the scheduled
            // reminder match even if the later stats call fails.
            container.settings.setReminder(enabled, hour, minute)
            val ctx = container.appContext
            if (!enabled) {
                BedtimeReminderScheduler.cancel(ctx)
                return@launch
            }
            BedtimeReminderScheduler.schedule(ctx, hour, minute)
            // sync the "already checked in today" state from the server
            container.libraryRepo.sleepStats().onSuccess { s ->
                if (s.checkedToday) container.settings.setLastCheckinDate(s.today?.date.orEmpty())
            }
        }
    }

    /**
     * The repository returns the new favorite state; the player connection and the history rows
     * are updated in place, and an unfavorited track leaves the favorites list, but a newly
     * favorited one only appears there after the next refresh.
     */
    fun toggleFavorite(track: TrackDto) {
        viewModelScope.launch {
            container.libraryRepo.toggleFavorite(track).onSuccess { fav ->
                container.playerConnection.updateFavorite(track.id, fav)
                if (!fav) _ui.update { it.copy(favorites = it.favorites.filter { t -> t.id != track.id }) }
                // The history rows show the heart too, so they take the new state at once.
                _ui.update { s -> s.copy(history = s.history.map { h -> if (h.track.id == track.id) h.copy(track = h.track.copy(isFavorite = fav)) else h }) }
            }
        }
    }

    fun updateServerUrlInput(url: String) {
        _ui.update { it.copy(serverUrlInput = url) }
    }

    fun loadInvite() {
        // The flag is checked and set before launching, so repeated taps start only one request;
        // both outcomes clear it.
        if (_ui.value.inviteLoading) return
        _ui.update { it.copy(inviteLoading = true) }
        viewModelScope.launch {
            container.libraryRepo.inviteStats()
                .onSuccess { inv -> _ui.update { it.copy(invite = inv, inviteLoading = false) } }
                .onFailure { _ui.update { it.copy(inviteLoading = false) } }
        }
    }

    fun inviteLink(code: String): String = "$currentServerUrl/?ref=$code"

    fun saveServerUrl() {
        val url = _ui.value.serverUrlInput.trim().trimEnd('/')
        // An address that is not an http(s) URL is not saved: Retrofit would throw on it, then and at every start.
        if (url.isEmpty() || "$url/".toHttpUrlOrNull() == null) return
        viewModelScope.launch {
            // Order matters: the address is stored, the API is rebuilt on it, and only then does
            // refresh reload the lists from the new server.
            container.settings.setServerUrl(url)
            container.rebuildApi(url)
            refresh()
        }
    }

    fun checkUpdate() {
        // The state is 1 while the request runs, then 3 if an update was returned or 2 if not;
        // dismissUpdate resets it to 0.
        _ui.update { it.copy(updateCheckState = 1) }
        viewModelScope.launch {
            val info = container.updateRepo.checkUpdate()
            _ui.update {
                it.copy(updateInfo = info, updateCheckState = if (info != null) 3 else 2)
            }
        }
    }

    fun dismissUpdate() {
        _ui.update { it.copy(updateInfo = null, updateCheckState = 0) }
    }

    fun logout() {
        viewModelScope.launch {
            // The settings-backed flows such as isLoggedIn change on their own once the token is
            // cleared.
            container.authRepo.logout()
            // The lists belong to the signed-out account; only the server address input stays.
            _ui.update { ProfileUiState(serverUrlInput = it.serverUrlInput) }
        }
    }

    fun playTrack(track: TrackDto) {
        // Replaces the queue with this single track, starting at index 0.
        container.playerConnection.playQueue(listOf(track), 0)
    }

    fun playList(tracks: List<TrackDto>, index: Int) {
        container.playerConnection.playQueue(tracks, index)
    }

    // ── playlists ────────────────────────────────────────────────────────
    fun loadPlaylists() {
        viewModelScope.launch {
            container.libraryRepo.playlists().onSuccess { l -> _ui.update { it.copy(playlists = l) } }
        }
    }

    /**
     * A created playlist is placed first in the list without reloading; onDone reports success or
     * failure.
     */
    fun createPlaylist(name: String, onDone: (Boolean) -> Unit = {}) {
        viewModelScope.launch {
            container.libraryRepo.createPlaylist(name)
                .onSuccess { pl -> _ui.update { it.copy(playlists = listOf(pl) + it.playlists) }; onDone(true) }
                .onFailure { onDone(false) }
        }
    }

    /**
     * The name changes locally in the list and in the open detail when its id matches, with no
     * refetch.
     */
    fun renamePlaylist(id: Long, name: String) {
        viewModelScope.launch {
            container.libraryRepo.renamePlaylist(id, name).onSuccess {
                _ui.update { s ->
                    s.copy(
                        playlists = s.playlists.map { if (it.id == id) it.copy(name = name) else it },
                        playlistDetail = s.playlistDetail?.let { d -> if (d.id == id) d.copy(name = name) else d }
                    )
                }
            }
        }
    }

    fun deletePlaylist(id: Long) {
        viewModelScope.launch {
            container.libraryRepo.deletePlaylist(id).onSuccess {
                // Any open detail is closed, whichever playlist it shows.
                _ui.update { it.copy(playlists = it.playlists.filter { p -> p.id != id }, playlistDetail = null) }
            }
        }
    }

    fun loadPlaylistDetail(id: Long) {
        // The loading flag is raised before the request and cleared on both success and failure.
        _ui.update { it.copy(playlistLoading = true) }
        viewModelScope.launch {
            container.libraryRepo.playlistDetail(id)
                .onSuccess { d -> _ui.update { it.copy(playlistDetail = d, playlistLoading = false) } }
                .onFailure { _ui.update { it.copy(playlistLoading = false) } }
        }
    }

    fun closePlaylistDetail() {
        _ui.update { it.copy(playlistDetail = null) }
        // Reloading on close picks up track counts that changed while the detail was open.
        loadPlaylists()
    }

    fun removeFromPlaylist(playlistId: Long, trackId: Long) {
        viewModelScope.launch {
            container.libraryRepo.removeFromPlaylist(playlistId, trackId).onSuccess {
                _ui.update { s ->
                    s.copy(
                        playlistDetail = s.playlistDetail?.let { d ->
                            d.copy(tracks = d.tracks.filter { t -> t.id != trackId })
                        },
                        playlists = s.playlists.map { p ->
                            if (p.id == playlistId) p.copy(trackCount = (p.trackCount - 1).coerceAtLeast(0)) else p
                        }
                    )
                }
            }
        }
    }

    fun playPlaylist(id: Long) {
        viewModelScope.launch {
            // The detail is fetched just to get its tracks and is not stored in the UI state; an
            // empty playlist starts nothing.
            container.libraryRepo.playlistDetail(id).onSuccess { d ->
                if (d.tracks.isNotEmpty()) container.playerConnection.playQueue(d.tracks, 0)
            }
        }
    }
}
