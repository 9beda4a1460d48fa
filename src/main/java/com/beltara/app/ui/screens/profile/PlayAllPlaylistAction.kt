/*
 * A function object that, when invoked, passes the stored playlist's id to onPlayAll.
 */
package com.beltara.app.ui.screens.profile

import com.beltara.app.data.remote.PlaylistDto

internal class PlayAllPlaylistAction(
    private val onPlayAll: (Long) -> Unit,
    private val p: PlaylistDto,
) : () -> Unit {
    override fun invoke() =
        onPlayAll(p.id)
}
