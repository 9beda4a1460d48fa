package com.beltara.app.data.repo

import com.beltara.app.data.remote.DiscoverResponse
import com.beltara.app.data.remote.HistoryItemDto
import com.beltara.app.data.remote.HistoryRecordRequest
import com.beltara.app.data.remote.ListeningStatsDto
import com.beltara.app.data.remote.TrackDto
import com.beltara.app.di.AppContainer

/**
 * Every method except recordPlay wraps its call in apiCall and returns a Result.
 */
class LibraryRepository(private val container: AppContainer) {
    // Returns the new favorite state on success.
    suspend fun toggleFavorite(track: TrackDto): Result<Boolean> =
        if (track.isFavorite) apiCall { container.api.removeFavorite(track.id) }.map { false }
        else apiCall { container.api.addFavorite(track.id) }.map { true }

    /**
     * Only the items list is returned; anything else in the history response is dropped.
     */
    suspend fun history(): Result<List<HistoryItemDto>> = apiCall { container.api.history().items }
    // Best effort: failures are ignored.
    suspend fun recordPlay(trackId: Long, positionSec: Int = 0) {
        // The result is discarded, so a failed record is never retried and never reaches the
        // caller.
        runCatching { container.api.recordHistory(HistoryRecordRequest(trackId, positionSec)) }
    }
    suspend fun clearHistory(): Result<Unit> = apiCall { container.api.clearHistory() }
    suspend fun listeningStats(): Result<ListeningStatsDto> = apiCall { container.api.listeningStats() }
    suspend fun discover(): Result<DiscoverResponse> = apiCall { container.api.discover() }
}
