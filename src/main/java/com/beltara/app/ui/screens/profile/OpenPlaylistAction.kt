/*
 * A zero-argument function object that hands the stored playlist's id to onOpen when invoked.
 */
package com.beltara.app.ui.screens.profile

import com.beltara.app.data.remote.PlaylistDto

/** 进入歌单。 */
internal class OpenPlaylistAction(
    private val onOpen: (Long) -> Unit,
    private val p: PlaylistDto,
) : () -> Unit {
    override fun invoke() =
        onOpen(p.id)
}
