/*
 * Shows CategoryScreen for the sleep category and checks that it lists the tracks the repository
 * returns. It then checks that tapping one track queues the whole list and calls onOpenPlayer
 * once. The expected list is fetched first from the same container, and the test relies on it
 * holding at least two tracks.
 */
package com.beltara.app.ui.screens.category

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
class CategoryScreenTest {
    private val c = TestApp.container()
    @get:Rule val rule = createComposeRule()

    @Test fun listsTheCategoryTracksAndPlaysTheListFromTheTappedOne() {
        val expected = runBlocking { c.libraryRepo.tracks("sleep").getOrThrow() }
        var opened = 0
        rule.setContent { CategoryScreen("sleep", "助眠", onClose = {}, onOpenPlayer = { opened++ }) }
        // Waiting on the second title shows that the list has loaded past its first entry.
        rule.waitUntil(10_000) { rule.onAllNodesWithText(expected[1].title).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("助眠 · 声音合集").assertExists()
        rule.onNodeWithText(expected[0].title).assertExists()

        rule.onNodeWithText(expected[1].title).performClick()
        // The queue holds the full list in server order, not a list starting from the tapped
        // track.
        assertEquals(expected.map { it.id }, c.playerConnection.getCurrentQueue().map { it.id })
        assertEquals(1, opened)
    }
}
