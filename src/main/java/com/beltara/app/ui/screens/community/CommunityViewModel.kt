/*
 * Holds the community feed screen state in one FeedUiState flow: the latest and hot track lists,
 * the topic list, and the selected topic and tab. Building the model starts both list loads and
 * the topic load. A topic change reloads both lists, while like and comment events patch matching
 * tracks in place in whichever lists have loaded.
 */
package com.beltara.app.ui.screens.community

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.beltara.app.data.remote.TrackDto
import com.beltara.app.di.AppContainer
import com.beltara.app.util.UiState
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CommunityViewModel(private val container: AppContainer) : ViewModel() {

    private val _ui = MutableStateFlow(FeedUiState())
    val ui: StateFlow<FeedUiState> = _ui.asStateFlow()

    /**
     * Starts as true until the token flow emits, so the screen assumes a login before the first
     * value. Sharing stops five seconds after the last collector leaves.
     */
    val isLoggedIn: StateFlow<Boolean> = container.settings.token
        .map { it != null }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), true)

    init {
        refresh()
        loadTopics()
    }

    // The loads in flight. A new refresh cancels them, so a late reply for an earlier topic is
    // dropped instead of replacing the lists.
    private var feedJob: Job? = null
    private var hotJob: Job? = null

    fun refresh() {
        // The topic is read once up front, so both requests use the same filter.
        val topic = _ui.value.selectedTopic
        feedJob?.cancel(); hotJob?.cancel()
        feedJob = viewModelScope.launch {
            // Loading is set inside the job, so each list shows Loading only once its own job
            // runs.
            _ui.update { it.copy(feed = UiState.Loading) }
            container.libraryRepo.feed("latest", topic)
                .onSuccess { list -> _ui.update { it.copy(feed = UiState.Success(list)) } }
                .onFailure { e -> _ui.update { it.copy(feed = UiState.Error(e.message ?: "加载失败")) } }
        }
        hotJob = viewModelScope.launch {
            _ui.update { it.copy(hot = UiState.Loading) }
            container.libraryRepo.feed("hot", topic)
                .onSuccess { list -> _ui.update { it.copy(hot = UiState.Success(list)) } }
                .onFailure { e -> _ui.update { it.copy(hot = UiState.Error(e.message ?: "加载失败")) } }
        }
    }

    private fun loadTopics() {
        viewModelScope.launch {
            // A failure is ignored, and the topic list stays as it was.
            container.libraryRepo.feedTopics()
                .onSuccess { list -> _ui.update { it.copy(topics = list) } }
        }
    }

    // Selecting the already selected topic clears the filter.
    fun setTopic(topic: String) {
        val newTopic = if (_ui.value.selectedTopic == topic) "" else topic
        _ui.update { it.copy(selectedTopic = newTopic) }
        refresh()
    }

    fun setTab(tab: String) {
        _ui.update { it.copy(tab = tab) }
        // The hot list is reloaded only while it still shows Loading; a loaded or failed list is
        // kept.
        if (tab == "hot" && _ui.value.hot is UiState.Loading) refresh()
    }

    fun onLikeToggled(track: TrackDto, liked: Boolean, likeCount: Int) {
        // Only a loaded list is rebuilt, and only the track with the matching id takes the
        // reported count and liked flag. Loading and Error states pass through unchanged.
        fun patch(state: UiState<List<TrackDto>>): UiState<List<TrackDto>> =
            if (state is UiState.Success) UiState.Success(state.data.map {
                if (it.id == track.id) it.copy(likeCount = likeCount, isLiked = liked) else it
            }) else state
        _ui.update { it.copy(feed = patch(it.feed), hot = patch(it.hot)) }
    }

    fun onCommentPosted(trackId: Long) {
        fun patch(state: UiState<List<TrackDto>>): UiState<List<TrackDto>> =
            if (state is UiState.Success) UiState.Success(state.data.map {
                // The count is raised locally without a reload, so a track showing 4 comments
                // shows 5 in both lists.
                if (it.id == trackId) it.copy(commentCount = it.commentCount + 1) else it
            }) else state
        _ui.update { it.copy(feed = patch(it.feed), hot = patch(it.hot)) }
    }

    fun like(track: TrackDto) {
        viewModelScope.launch {
            // The repository reports the new liked flag and count through this callback, and they
            // are then applied to both lists.
            container.libraryRepo.toggleLike(track) { liked, likeCount ->
                onLikeToggled(track, liked, likeCount)
            }
        }
    }

    fun playAll(tracks: List<TrackDto>, index: Int) {
        // Playback starts at the given index within the given list.
        container.playerConnection.playQueue(tracks, index)
    }
}
