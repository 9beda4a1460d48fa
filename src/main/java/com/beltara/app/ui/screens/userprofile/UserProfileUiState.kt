/*
 * Holds the profile screen state as one immutable value; by default profile, tracks and favorites
 * are Loading, the tab is "tracks", no follow sheet is open and the follow list is empty.
 */
package com.beltara.app.ui.screens.userprofile

import com.beltara.app.data.remote.FollowUserDto
import com.beltara.app.data.remote.TrackDto
import com.beltara.app.data.remote.UserProfileDto
import com.beltara.app.util.UiState

data class UserProfileUiState(
    val profile: UiState<UserProfileDto> = UiState.Loading,
    val tab: String = "tracks",
    val tracks: UiState<List<TrackDto>> = UiState.Loading,
    val favorites: UiState<List<TrackDto>> = UiState.Loading,
    val followBusy: Boolean = false,
    val followSheet: String? = null,
    val followList: List<FollowUserDto> = emptyList(),
    val followListLoading: Boolean = false
)
