/*
 * Marks the tapped track as the comment target by writing it into the shared state.
 */
package com.beltara.app.ui.screens.community

import androidx.compose.runtime.MutableState

import com.beltara.app.data.remote.TrackDto

internal fun CommentAction(track: TrackDto, commentTarget: MutableState<TrackDto?>) {
    commentTarget.value = track
}
