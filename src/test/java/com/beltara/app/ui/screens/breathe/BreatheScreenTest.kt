/*
 * Runs BreatheScreen in a compose rule with a signed-in TestApp container. It drives the countdown
 * with the test's main clock to check the phases and the per-second count, and checks that a
 * finished one-minute session is recorded exactly once in the server's mind stats. stats() blocks
 * on libraryRepo.mindStats and throws if the call fails.
 */
package com.beltara.app.ui.screens.breathe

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
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class BreatheScreenTest {
    private val c = TestApp.signedIn()
    @get:Rule val rule = createComposeRule()

    private fun stats() = runBlocking { c.libraryRepo.mindStats().getOrThrow() }

    @Test fun aPatternRunsItsPhasesWithTheCountdownAndRecordsOneSession() {
        // Counting from the current value keeps the test independent of sessions left by earlier
        // tests.
        val before = stats().breathe.sessions
        rule.setContent { BreatheScreen(onBack = {}) }
        rule.onNodeWithText("舒缓呼吸").performClick()
        rule.onNodeWithText("1 分钟").performClick()
        // The practice's countdown runs on the test's clock, one phase at a time.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText("开始呼吸").performClick()
        // The first 100 ms start the inhale at 4; two seconds later it shows 2, and at 4.1 s the
        // exhale begins at 6, giving a 4 + 6 = 10-second round.
        rule.mainClock.advanceTimeBy(100)
        rule.onNodeWithText("吸气").assertExists()
        rule.onNodeWithText("4").assertExists()
        rule.mainClock.advanceTimeBy(2_000)
        rule.onNodeWithText("2").assertExists()
        rule.mainClock.advanceTimeBy(2_000)
        rule.onNodeWithText("呼气").assertExists()
        rule.onNodeWithText("6").assertExists()
        // Six 10-second rounds make the minute.
        rule.mainClock.advanceTimeBy(56_000)
        // Back on automatic, so completion and its save to the server proceed while waitUntil
        // polls.
        rule.mainClock.autoAdvance = true
        rule.waitUntil(10_000) { rule.onAllNodesWithText("练习完成 · 舒缓呼吸 · 1 分钟").fetchSemanticsNodes().isNotEmpty() }
        rule.waitUntil(10_000) { stats().breathe.sessions == before + 1 }
        assertEquals("舒缓呼吸 · 1 分钟" to 60, stats().recent.first().let { it.label to it.durationSec })
    }
}
