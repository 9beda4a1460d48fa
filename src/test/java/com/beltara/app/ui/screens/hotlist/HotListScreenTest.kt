/*
 * Checks the hot list screen against c.libraryRepo.hotList(20). The top two titles and the rank
 * "2" must appear. "连播全部" must queue every listed track in order and open the player once.
 */
package com.beltara.app.ui.screens.hotlist

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.beltara.app.TestApp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HotListScreenTest {
    private val c = TestApp.container()
    @get:Rule val rule = createComposeRule()

    @Test fun ranksTheListAndPlaysAll() {
        val hot = runBlocking { c.libraryRepo.hotList(20).getOrThrow().items }
        var opened = 0
        rule.setContent { HotListScreen(onClose = {}, onOpenPlayer = { opened++ }) }
        rule.waitUntil(10_000) { rule.onAllNodesWithText(hot[0].track.title).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(hot[1].track.title).assertExists()
        // Ranks are rendered as plain text, so the second row's rank is found by its number.
        rule.onNodeWithText("2").assertExists()

        rule.onNodeWithText("连播全部").performClick()
        assertEquals(hot.map { it.track.id }, c.playerConnection.getCurrentQueue().map { it.id })
        assertEquals(1, opened)
    }
}
