/*
 * Holds everything the profile screen shows as one immutable value: lists start empty and remote
 * stats start null until loaded, with separate loading flags for playlist and invite requests.
 */
package com.beltara.app.ui.screens.profile

import com.beltara.app.data.remote.HistoryItemDto
import com.beltara.app.data.remote.InviteStatsDto
import com.beltara.app.data.remote.MindStatsDto
import com.beltara.app.data.remote.PlaylistDetailDto
import com.beltara.app.data.remote.PlaylistDto
import com.beltara.app.data.remote.SleepStatsDto
import com.beltara.app.data.remote.TrackDto
import com.beltara.app.data.remote.VersionInfoDto

/**
 * Field-by-field equality matters here: rememberAchievements uses this value as its remember key,
 * so a copy with any changed field, even serverUrlInput, rebuilds the badges.
 */
data class ProfileUiState(
    val favorites: List<TrackDto> = emptyList(),
    val history: List<HistoryItemDto> = emptyList(),
    val creations: List<TrackDto> = emptyList(),
    val serverUrlInput: String = "",
    val playlists: List<PlaylistDto> = emptyList(),
    val playlistDetail: PlaylistDetailDto? = null,
    val playlistLoading: Boolean = false,
    val sleep: SleepStatsDto? = null,
    val mind: MindStatsDto? = null,
    val invite: InviteStatsDto? = null,
    val inviteLoading: Boolean = false,
    val updateInfo: VersionInfoDto? = null,
    val updateCheckState: Int = 0,
)
