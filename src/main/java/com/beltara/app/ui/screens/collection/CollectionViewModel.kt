/*
 * Keeps the collection screen's state in one StateFlow and changes it only through update and
 * copy. On creation it reads the login token once and starts loading the collection, and these two
 * run side by side. Later writes for progress marks, done toggles and favorites patch only loaded
 * Success data, and they do nothing while the detail is loading or has failed. Progress is changed
 * locally before the repository call, and that call's result is never read back. Favorites change
 * locally only after the repository reports success.
 */
package com.beltara.app.ui.screens.collection

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.beltara.app.data.remote.CollectionDto
import com.beltara.app.data.remote.TrackDto
import com.beltara.app.di.AppContainer
import com.beltara.app.util.UiState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 工作手册详情 ViewModel。
 *
 * - 拉取 collectionKey 详情（含 doneTrackIds）
 * - 提供 playFrom / toggleDone / continuePlay 三种写入入口。
 */
class CollectionViewModel(
    private val container: AppContainer,
    private val collectionKey: String,
) : ViewModel() {

    /**
     * Every change goes through update, which retries on conflict, so edits from several
     * coroutines are not lost.
     */
    private val _ui = MutableStateFlow(CollectionUiState())
    val ui: StateFlow<CollectionUiState> = _ui.asStateFlow()

    init {
        viewModelScope.launch {
            // 只读取一次当前 token 判断是否已登录
            _ui.update { it.copy(loggedIn = container.settings.token.first() != null) }
        }
        // Until the token read finishes, loggedIn keeps the initial value of CollectionUiState,
        // and playFrom and toggleDone check that value.
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            // Any local marks or favorites made before a refresh are replaced by the fetched copy.
            _ui.update { it.copy(detail = UiState.Loading) }
            container.libraryRepo.collection(collectionKey).fold(
                onSuccess = { dto -> _ui.update { it.copy(detail = UiState.Success(dto)) } },
                onFailure = { e ->
                    _ui.update { it.copy(detail = UiState.Error(e.message ?: "加载失败")) }
                },
            )
        }
    }

    /**
     * 播放指定歌并把同专辑全部曲目入队列。
     *
     * 默认会把点开的那首标记为完成（done=true）。
     * 调用方显式给 [autoMark]=false 可以只播放不打标。
     */
    fun playFrom(tracks: List<TrackDto>, index: Int, autoMark: Boolean = true) {
        // The queue is sent before any check, and the index and login checks below only guard
        // marking.
        container.playerConnection.playQueue(tracks, index)
        val target = tracks.getOrNull(index) ?: return
        if (autoMark && _ui.value.loggedIn) {
            // 先乐观更新本地状态，UI 立即显示（不用等网络）
            markProgressLocal(target.id, done = true)
            viewModelScope.launch {
                container.libraryRepo.markCollectionProgress(collectionKey, target.id, true)
            }
        }
    }

    /** 切换某首的完成状态：先本地更新进度，再写到后端。 */
    fun toggleDone(track: TrackDto) {
        val state = _ui.value
        if (!state.loggedIn) return
        val current = (state.detail as? UiState.Success)?.data ?: return
        // The new state is the opposite of what the loaded list says: an id already in
        // doneTrackIds becomes not done.
        val nowDone = !current.doneTrackIds.contains(track.id)
        markProgressLocal(track.id, nowDone)
        viewModelScope.launch {
            container.libraryRepo.markCollectionProgress(collectionKey, track.id, nowDone)
        }
    }

    /**
     * "续听"：找第一首未完成的歌；都完成了就回到第一首。
     * 点 → 直接播（跳到目标曲 + 入队列）。
     */
    fun continuePlay(data: CollectionDto) {
        val doneIds = data.doneTrackIds
        // With tracks [a, b, c] and a done, this plays b at index 1. If every track is done,
        // indexOfFirst gives -1 and takeIf turns it into null, so playback starts at 0. An empty
        // list also gives 0, and playFrom then marks nothing.
        val startIdx = data.tracks.indexOfFirst { it.id !in doneIds }.takeIf { it >= 0 } ?: 0
        playFrom(data.tracks, startIdx)
    }

    // -------- 内部：本地乐观更新 doneTrackIds + doneCount --------
    private fun markProgressLocal(trackId: Long, done: Boolean) {
        _ui.update { state ->
            val current = (state.detail as? UiState.Success)?.data ?: return@update state
            // Adding an id already present duplicates it, so distinct() dedupes the list and the
            // count. For example, [1, 2] + 2 gives [1, 2, 2], which becomes [1, 2] with a count of
            // 2.
            val nextDone = if (done) current.doneTrackIds + trackId else current.doneTrackIds - trackId
            state.copy(
                detail = UiState.Success(
                    current.copy(
                        doneTrackIds = nextDone.distinct(),
                        doneCount = nextDone.distinct().size,
                    )
                ),
            )
        }
    }

    /**
     * 在 collection 详情页内部的收藏切换：调后端成功后，
     * 在本地更新对应曲目的 favorite。
     */
    fun toggleFavorite(track: TrackDto) {
        viewModelScope.launch {
            // Local state takes the favorite value the repository returns, not a flipped local
            // value. It changes only if the detail is still loaded.
            container.libraryRepo.toggleFavorite(track).onSuccess { nowFav ->
                _ui.update { state ->
                    val current = (state.detail as? UiState.Success)?.data ?: return@update state
                    val nextTracks = current.tracks.map { t ->
                        if (t.id == track.id) t.copy(isFavorite = nowFav) else t
                    }
                    state.copy(
                        detail = UiState.Success(
                            current.copy(tracks = nextTracks),
                        ),
                    )
                }
            }
        }
    }
}
