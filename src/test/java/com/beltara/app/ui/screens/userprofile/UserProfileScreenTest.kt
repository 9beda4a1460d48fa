/*
 * Checks the public profile screen for users 1 and 3. Signed out, it covers the counts, both tabs
 * and the login request a follow tap triggers. Signed in, it covers following, unfollowing and the
 * follower and following lists. The expected names and counts are fixed in the data the tests run
 * against, and each wait polls up to ten seconds for exact text.
 */
package com.beltara.app.ui.screens.userprofile

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.beltara.app.TestApp
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class UserProfileScreenTest {
    @get:Rule val rule = createComposeRule()

    private fun waitText(t: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }

    @Test fun profileShowsCountsAndBothTabsAndAsksToSignInToFollow() {
        // Logging out first means the follow tap has no token and must end in onRequireLogin.
        runBlocking { TestApp.container().authRepo.logout() }
        var login = 0
        rule.setContent { UserProfileScreen(userId = 1, onClose = {}, onOpenPlayer = {}, onRequireLogin = { login++ }) }
        waitText("月光收藏家")
        waitText("喜欢录下夜里的声音")
        // 作品 2 (own tracks 101, 104), followed by users 2 and 3, following user 2.
        rule.onNode(hasText("2") and hasText("粉丝 ›")).assertExists()
        waitText("猫咪的呼噜")
        waitText("共 2 首作品")
        rule.onNodeWithText("收藏").performClick()
        // The favourites tab for this user is expected to be empty.
        waitText("TA 还没有收藏内容")
        rule.onNodeWithText("+ 关注").performClick()
        // The token check resumes on the main looper, whose clock must move.
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); login == 1 }
    }

    @Test fun followUnfollowAndFollowLists() {
        val c = TestApp.signedIn()
        // The signed-in user's own nickname, used to find that user in user 3's follower list.
        val me = runBlocking { c.settings.nickname.first() }!!
        var opened = 0L
        rule.setContent { UserProfileScreen(userId = 3, onClose = {}, onOpenPlayer = {}, onOpenUser = { opened = it }) }
        waitText("海边的阿树")
        rule.onNodeWithText("+ 关注").performClick()
        waitText("已关注")
        // Following moves user 3's follower count from 0 to 1.
        rule.onNode(hasText("1") and hasText("粉丝 ›")).assertExists()
        rule.onNodeWithText("粉丝 ›").performClick()
        waitText("粉丝 1")
        rule.onNodeWithText(me).performClick()
        // Unfollowing from inside the list drops the count back to 0.
        rule.onNodeWithText("已关注").performClick()
        waitText("+ 关注")
        rule.onNode(hasText("0") and hasText("粉丝 ›")).assertExists()
        rule.onNodeWithText("关注 ›").performClick()
        // User 3 follows two users; tapping 月光收藏家 must hand id 1 to onOpenUser.
        waitText("关注 2")
        waitText("晚安读诗人")
        rule.onNodeWithText("月光收藏家").performClick()
        assertEquals(1L, opened)
    }
}
