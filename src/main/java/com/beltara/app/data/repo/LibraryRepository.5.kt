package com.beltara.app.data.repo

import com.beltara.app.data.remote.CollectionDto
import com.beltara.app.data.remote.HotSearchItemDto
import com.beltara.app.data.remote.MixerItemDto
import com.beltara.app.data.remote.MixerPresetCreatedDto
import com.beltara.app.data.remote.MixerPresetDto
import com.beltara.app.data.remote.MixerPresetRequest
import com.beltara.app.data.remote.MixerSoundsResponse
import com.beltara.app.di.AppContainer

// Suspend calls that fetch collections, hot searches and mixer data from the remote API,
// and save a mixer preset; each call is wrapped by apiCall into a Result.
class LibraryRepository(private val container: AppContainer) {
    /**
     * Only the wrapper's items list reaches the caller, as in hotSearch and mixerPresets.
     */
    suspend fun collections(): Result<List<CollectionDto>> = apiCall {
        container.api.collections().items
    }

    suspend fun collection(key: String): Result<CollectionDto> = apiCall {
        container.api.collection(key)
    }

    suspend fun hotSearch(): Result<List<HotSearchItemDto>> = apiCall {
        container.api.hotSearch().items
    }

    /**
     * Returns the whole response rather than unwrapping an items list.
     */
    suspend fun mixerSounds(): Result<MixerSoundsResponse> = apiCall {
        container.api.mixerSounds()
    }

    suspend fun mixerPresets(): Result<List<MixerPresetDto>> = apiCall {
        container.api.mixerPresets().items
    }

    /**
     * Name and items go into the request unchecked, so an empty name or an empty list is left for
     * the server to accept or reject.
     */
    suspend fun saveMixerPreset(name: String, items: List<MixerItemDto>): Result<MixerPresetCreatedDto> = apiCall {
        container.api.saveMixerPreset(MixerPresetRequest(name, items))
    }
}
