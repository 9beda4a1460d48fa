package com.beltara.app.data.repo

import com.beltara.app.data.remote.CategoryDto
import com.beltara.app.data.remote.HotListResponse
import com.beltara.app.data.remote.TopicDto
import com.beltara.app.data.remote.TrackDto
import com.beltara.app.di.AppContainer

// Suspend calls that load categories, tracks, the user's creations, the feed, feed topics
// and the hot list from the API, each wrapped in apiCall.
class LibraryRepository(private val container: AppContainer) {
    suspend fun categories(): Result<List<CategoryDto>> =
        apiCall { container.api.categories().items }

    suspend fun tracks(
        category: String? = null,
        search: String? = null,
    ): Result<List<TrackDto>> =
        apiCall { container.api.tracks(category = category, search = search).items }

    /**
     * Uses the same tracks endpoint as tracks(), passing only mine = true.
     */
    suspend fun myCreations(): Result<List<TrackDto>> =
        apiCall { container.api.tracks(mine = true).items }

    /**
     * A blank or whitespace-only topic is sent as null, so it never reaches the API as a filter.
     * Tab defaults to "latest", but an explicit null is passed through unchanged.
     */
    suspend fun feed(
        tab: String? = "latest",
        topic: String? = null,
    ): Result<List<TrackDto>> =
        apiCall { container.api.feed(tab = tab, topic = topic?.takeIf { it.isNotBlank() }).items }

    suspend fun feedTopics(): Result<List<TopicDto>> =
        apiCall { container.api.feedTopics().items }

    suspend fun hotList(limit: Int = 20): Result<HotListResponse> =
        apiCall { container.api.hotList(limit = limit) }

}
