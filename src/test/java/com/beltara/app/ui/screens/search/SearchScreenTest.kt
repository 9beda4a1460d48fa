/*
 * Tests the search screen with one container per test instance. A search means typing into the
 * only text field and sending the IME action. The tests cover hot words and local history shown
 * before any search, tapping a result to queue the results in the player, and clearing history.
 * They also cover retrying after a failed request, and a slow reply for an older keyword that must
 * not overwrite newer results.
 */
package com.beltara.app.ui.screens.search

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.beltara.app.TestApp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchScreenTest {
    private val c = TestApp.container()
    @get:Rule val rule = createComposeRule()

    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun search(text: String) {
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNode(hasSetTextAction()).performImeAction()
    }

    @Test fun showsHotWordsAndHistoryFindsPlaysAndClearsHistory() {
        runBlocking {
            c.settings.addSearchHistory("海边")
            // Searching 森林 twice is the setup that lets it show under 热门搜索 before any input.
            repeat(2) { c.libraryRepo.tracks(search = "森林") }
        }
        var opened = 0
        rule.setContent { SearchScreen(onClose = {}, onOpenPlayer = { opened++ }) }
        waitFor("森林")
        rule.onNodeWithText("热门搜索").assertExists()
        rule.onNodeWithText("海边").assertExists()

        search("雨夜")
        waitFor("暖被窝里的雨夜")
        // Tapping one result must queue the whole result list, in the order the repository returns
        // for the same keyword.
        rule.onNodeWithText("远方的雷雨夜").performClick()
        val results = runBlocking { c.libraryRepo.tracks(search = "雨夜").getOrThrow() }
        assertEquals(results.map { it.id }, c.playerConnection.getCurrentQueue().map { it.id })
        assertEquals(1, opened)

        // Clearing the field brings back the pre-search view, where the new 雨夜 history entry
        // shows.
        rule.onNodeWithContentDescription("清除").performClick()
        waitFor("雨夜")
        rule.onNodeWithText("清空").performClick()
        // Once history is cleared its header disappears, but the hot words stay.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("搜索历史").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("热门搜索").assertExists()
    }

    @Test fun aFailedSearchCanBeSubmittedAgain() {
        val url = c.baseUrl
        runBlocking { c.settings.setServerUrl("http://127.0.0.1:1") }
        rule.waitUntil(5_000) { c.baseUrl != url }
        rule.setContent { SearchScreen(onClose = {}, onOpenPlayer = {}) }
        search("雨夜")
        waitFor("重试")
        // TestApp.container() is called again before the retry, with its result unused; the
        // retried search must then find results.
        TestApp.container()
        rule.onNodeWithText("重试").performClick()
        waitFor("暖被窝里的雨夜")
    }

    @Test fun aLateReplyForAnEarlierKeywordDoesNotReplaceTheNewerResults() {
        // The container is built with lateRelay("雨夜", 1_500), and the screen then searches 雨夜
        // followed by 森林.
        TestApp.container(TestApp.lateRelay("雨夜", 1_500))
        rule.setContent { SearchScreen(onClose = {}, onOpenPlayer = {}) }
        search("雨夜")
        rule.onNode(hasSetTextAction()).performTextReplacement("森林")
        rule.onNode(hasSetTextAction()).performImeAction()
        waitFor("森林晨光")
        // 2,000 ms is longer than the 1,500 passed to lateRelay, so the older keyword's reply has
        // time to arrive before the results are checked.
        Thread.sleep(2_000)
        rule.waitForIdle()
        rule.onNodeWithText("森林晨光").assertExists()
        rule.onNodeWithText("暖被窝里的雨夜").assertDoesNotExist()
    }
}
