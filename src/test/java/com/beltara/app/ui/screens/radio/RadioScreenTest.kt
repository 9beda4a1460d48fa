/*
 * Taps a radio scene and checks that it queues only tracks of its category and opens the player
 * once. It then points settings at an unreachable address, waits for the container's base URL to
 * follow, and checks that a second scene shows a network error instead of opening the player.
 */
package com.beltara.app.ui.screens.radio

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.beltara.app.TestApp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class RadioScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test fun sceneQueuesItsTracksAndOpensPlayerOrShowsTheError() {
        val c = TestApp.container()
        var opened = 0
        rule.setContent { RadioScreen(onClose = {}, onOpenPlayer = { opened++ }) }
        rule.onNodeWithText("自然电台").performClick()
        rule.waitUntil(10_000) { opened == 1 }
        val queue = c.playerConnection.getCurrentQueue()
        // The queue must be non-empty and every track in it must belong to the nature category.
        assertTrue(queue.isNotEmpty() && queue.all { it.categoryKey == "nature" })

        // An unreachable server leaves the player closed and shows the error line.
        runBlocking { c.settings.setServerUrl("http://127.0.0.1:1") }
        // Waiting until c.baseUrl holds the saved address ensures the next tap uses it and not the
        // old server.
        rule.waitUntil(5_000) { c.baseUrl == "http://127.0.0.1:1" }
        rule.onNodeWithText("音乐电台").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("网络连接失败", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // Scrolling to the error line also fails if no such node exists; opened staying at 1 shows
        // the player did not open a second time.
        rule.onNodeWithText("网络连接失败", substring = true).performScrollTo()
        assertTrue(opened == 1)
    }
}
