/*
 * A no-argument callback that holds one course and passes that course's key to navToCourse each
 * time it is called.
 */
package com.beltara.app.ui.screens.discover

import com.beltara.app.data.remote.CollectionDto

/** 打开课程详情；连播见 [PlayCourseAndOpenPlayer] */
internal class NavigateToCourse(
    private val navToCourse: (String) -> Unit,
    private val course: CollectionDto
) : () -> Unit {
    override fun invoke() = navToCourse(course.key)
}
