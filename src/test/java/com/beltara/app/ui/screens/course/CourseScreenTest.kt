/*
 * Checks the course screen for the "meditation101" course. Earlier progress is cleared first. The
 * screen should show day one as today out of three days. The test then marks the first track done
 * and waits for the continue label to move to day two. Finally it scrolls the list until day two
 * shows as today.
 */
package com.beltara.app.ui.screens.course

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.beltara.app.TestApp
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CourseScreenTest {
    private val c = TestApp.signedIn()
    @get:Rule val rule = createComposeRule()

    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun showsTodaysDayAndProgress() {
        // The guest user is the same for the whole JVM: progress left by earlier tests is cleared first.
        runBlocking {
            // Progress is cleared on every track, not just the first, so the completed count of
            // "1" and the day-two labels do not depend on which tests ran before.
            c.libraryRepo.collection("meditation101").getOrThrow().tracks.forEach { c.libraryRepo.markCollectionProgress("meditation101", it.id, false) }
        }
        rule.setContent { CourseScreen("meditation101", onClose = {}) }
        waitFor("第 1 天 · 今天")
        rule.onNodeWithText("/ 3 天").assertExists()
        rule.onNodeWithText("开始第 1 天 · 共 3 天").assertExists()

        // Index 0 taps the first "标记完成" button, which the following checks treat as day one's
        // track.
        rule.onAllNodesWithContentDescription("标记完成")[0].performClick()
        waitFor("继续学习 · 第 2 天")
        rule.onNodeWithText("1").assertExists()
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("第 2 天 · 今天"))
    }
}
