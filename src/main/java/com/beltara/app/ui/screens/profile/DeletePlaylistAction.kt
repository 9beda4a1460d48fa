/*
 * A zero-argument function object that, when invoked, passes its stored playlist to the onDelete
 * callback.
 */
package com.beltara.app.ui.screens.profile

import com.beltara.app.data.remote.PlaylistDto

internal class DeletePlaylistAction(
    private val onDelete: (PlaylistDto) -> Unit,
    private val p: PlaylistDto,
) : () -> Unit {
    override fun invoke() =
        onDelete(p)
}
