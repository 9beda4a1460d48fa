/*
 * Opens TopicScreen for the 雨夜 topic on the TestApp container. It checks that 连播全部 queues the
 * topic's single track and calls onOpenPlayer once, and that tapping the author name hands that
 * author's id to onUserClick.
 */
package com.beltara.app.ui.screens.community

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.beltara.app.TestApp
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.URLEncoder

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class TopicScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test fun topicPlaysAllAndOpensAnAuthor() {
        val c = TestApp.container()
        var opened = 0
        var author = 0L
        rule.setContent {
            // The screen takes the topic URL-encoded, so the test passes it in that form.
            TopicScreen(URLEncoder.encode("雨夜", "utf-8"), onClose = {}, onOpenPlayer = { opened++ }, onUserClick = { author = it })
        }
        rule.waitUntil(10_000) { rule.onAllNodesWithText("我录的窗外雨声").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("连播全部").performClick()
        assertEquals(1, opened)
        // The queue must hold exactly the topic's one track.
        assertEquals(listOf("我录的窗外雨声"), c.playerConnection.getCurrentQueue().map { it.title })
        rule.onNodeWithText("月光收藏家").performClick()
        // onUserClick receives the author's id, which is 1 for 月光收藏家 in the test data.
        assertEquals(1L, author)
    }
}
