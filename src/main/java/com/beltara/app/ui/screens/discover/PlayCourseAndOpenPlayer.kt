/*
 * A no-argument callback holding one course: each call first queues the course's tracks through
 * playCollection, then calls onOpenPlayer.
 */
package com.beltara.app.ui.screens.discover

import com.beltara.app.data.remote.CollectionDto

/** 连播整门课程的曲目并打开播放器 */
internal class PlayCourseAndOpenPlayer(
    private val viewModel: DiscoverViewModel,
    private val course: CollectionDto,
    private val onOpenPlayer: () -> Unit
) : () -> Unit {
    override fun invoke() {
        viewModel.playCollection(course.tracks)
        onOpenPlayer()
    }
}
