/*
 * Checks the goodnight wall screen. Signed in, it covers today's count, posting, the new post's
 * position on the latest and hottest tabs, and liking. Signed out, it covers the login request and
 * its toast. The rule runs the screen's coroutines on a StandardTestDispatcher, and top() compares
 * vertical positions to check the order of posts.
 */
package com.beltara.app.ui.screens.wall

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.beltara.app.TestApp
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class GoodnightWallScreenTest {
    // The screen's own coroutines resume on the test's main thread (as on the device's), so its toasts can show.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createComposeRule(StandardTestDispatcher())
    /**
     * One entry is added each time the screen asks for login.
     */
    private val logins = mutableListOf<Unit>()

    /**
     * The second callback is the one counted as a login request.
     */
    private fun show() = rule.setContent { GoodnightWallScreen({}, { logins += Unit }) }
    private fun waitText(text: String) = rule.waitUntil(8000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Top edge in root coordinates; a smaller value is higher on screen.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test fun listsLatestAndHotWithTodayCountPostsAndLikes() {
        val c = TestApp.signedIn()
        // Today's count is read first, so the test does not depend on a fixed number.
        val today = runBlocking { c.wallRepo.list().getOrThrow() }.todayCount
        show()
        waitText("今天也辛苦了，晚安。")
        rule.onNodeWithText("今天已有 $today 人在这里说晚安").assertExists()
        rule.onNode(hasSetTextAction()).performTextInput("晚安，明天见")
        rule.onNodeWithText("贴上墙").performClick()
        // One new post raises the count by one.
        waitText("今天已有 ${today + 1} 人在这里说晚安")
        assertEquals("已贴到墙上，晚安 \uD83C\uDF19", ShadowToast.getTextOfLatestToast())
        assertTrue(top("晚安，明天见") < top("今天也辛苦了，晚安。"))
        // The new post is the newest, so its like button is the first one.
        rule.onAllNodesWithContentDescription("点赞").onFirst().performClick()
        // Confirms through the repository that the newest item is now liked by this user.
        rule.waitUntil(8000) { runBlocking { c.wallRepo.list().getOrThrow() }.items.first().isLiked }
        rule.onAllNodesWithContentDescription("取消点赞").onFirst().assertExists()
        rule.onNodeWithText("最热").performClick()
        waitText("晚安，明天见")
        // On the 最热 tab the earlier post sits above the new one even after that like.
        assertTrue(top("今天也辛苦了，晚安。") < top("晚安，明天见"))
    }

    @Test fun signedOutPostAsksForLogin() {
        runBlocking { TestApp.container().authRepo.logout() }
        show()
        waitText("今天也辛苦了，晚安。")
        rule.onNode(hasSetTextAction()).performTextInput("晚安")
        rule.onNodeWithText("贴上墙").performClick()
        // Posting while signed out must call the login callback and show the "请先登录" toast.
        rule.waitUntil(8000) { logins.isNotEmpty() }
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast())
    }
}
