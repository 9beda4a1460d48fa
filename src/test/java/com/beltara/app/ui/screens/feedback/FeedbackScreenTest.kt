/*
 * Tests the feedback screen for a signed-in and a signed-out user. Signed in, a short entry leaves
 * submit disabled. A longer one is sent under the chosen category, appears in the list, triggers a
 * toast, and is read back through c.feedbackRepo. Signed out, no text field is shown, and the
 * login link calls the second callback.
 */
package com.beltara.app.ui.screens.feedback

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.beltara.app.TestApp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class FeedbackScreenTest {
    @get:Rule val rule = createComposeRule()

    private fun waitText(text: String) = rule.waitUntil(8000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun feedbackIsSentAndListedButTooShortIsRefused() {
        val c = TestApp.signedIn()
        rule.setContent { FeedbackScreen({}, {}) }
        waitText("还没有提交过反馈")
        // The first node that accepts text is taken as the content field.
        val content = rule.onAllNodes(hasSetTextAction()).onFirst()
        content.performTextInput("太短了")
        // "太短了" is three characters, too short for submit to become enabled.
        rule.onNodeWithText("提交反馈").assertIsNotEnabled()
        content.performTextReplacement("希望加一个雨声白噪音")
        // Choosing this category before submitting is what the stored "bug" category is checked
        // against.
        rule.onNodeWithText("问题反馈").performClick()
        rule.onNodeWithText("提交反馈").performClick()
        waitText("希望加一个雨声白噪音")
        assertEquals("感谢你的反馈", ShadowToast.getTextOfLatestToast())
        // single fails unless the user has exactly one feedback entry.
        val sent = runBlocking { c.feedbackRepo.myFeedback().getOrThrow() }.single()
        assertEquals("bug" to "希望加一个雨声白噪音", sent.category to sent.content)
    }

    @Test fun signedOutFeedbackAsksForLogin() {
        runBlocking { TestApp.container().authRepo.logout() }
        var login = 0
        rule.setContent { FeedbackScreen({}, { login++ }) }
        waitText("登录后提交反馈，并查看处理进度")
        // Signed out, the screen has no editable field at all.
        assertEquals(0, rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size)
        rule.onNodeWithText("去登录").performClick()
        assertEquals(1, login)
    }
}
