package com.beltara.app.ui.screens.course

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.beltara.app.TestApp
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
        rule.setContent { CourseScreen("meditation101", onClose = {}) }
        waitFor("第 1 天 · 今天")
        rule.onNodeWithText("/ 3 天").assertExists()
        rule.onNodeWithText("开始第 1 天 · 共 3 天").assertExists()

        rule.onAllNodesWithContentDescription("标记完成")[0].performClick()
        waitFor("第 2 天 · 今天")
        rule.onNodeWithText("1").assertExists()
        rule.onNodeWithText("继续学习 · 第 2 天").assertExists()
    }
}
