/*
 * Runs one focus flow end to end. With a rain sound chosen, the mixer holds only the "rain" layer.
 * Pause and resume swap the button, and giving up empties the mixer. A silent 15-minute run is
 * then finished by advancing Robolectric's clock. The session count is compared with the value
 * read before the screen opens, and it must have grown by exactly one.
 */
package com.beltara.app.ui.screens.focus

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.beltara.app.TestApp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

// The engine's wall clock (System.currentTimeMillis in com.beltara.app.player) follows Robolectric's clock.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.beltara.app.player"])
class FocusScreenTest {
    private val c = TestApp.signedIn()
    @get:Rule val rule = createComposeRule()

    /**
     * Fetches mind stats from the repository on each call, blocking the test thread.
     */
    private fun stats() = runBlocking { c.libraryRepo.mindStats().getOrThrow() }
    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun focusWithASoundPausesResumesGivesUpThenCompletesInSilenceWithOneSession() {
        val before = stats().focus.sessions
        rule.setContent { FocusScreen(onBack = {}) }
        waitFor("屋檐细雨")
        rule.onNodeWithText("15 分钟").performClick()
        rule.onNodeWithText("屋檐细雨").performClick()
        rule.onNodeWithText("开始专注").performClick()
        waitFor("15 分钟 · 屋檐细雨")
        // Only the chosen sound's key is active in the mixer.
        assertEquals(setOf("rain"), c.mixerEngine.active.value.keys)
        rule.onNodeWithText("暂停").performClick()
        waitFor("继续")
        rule.onNodeWithText("继续").performClick()
        waitFor("暂停")
        rule.onNodeWithText("放弃").performClick()
        waitFor("开始专注")
        assertTrue(c.mixerEngine.active.value.isEmpty())

        rule.onNodeWithText("静音").performClick()
        rule.onNodeWithText("开始专注").performClick()
        waitFor("暂停")
        // Jumps the clock by the whole 15 minutes. The engine's time follows this clock, so the
        // session completes.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(15))
        waitFor("专注完成 · 15 分钟 · 静音")
        // Stats are polled until they change, since the completion text may show before the
        // session is stored.
        rule.waitUntil(10_000) { stats().focus.sessions > before }
        // Giving up recorded nothing; the completed quarter hour is the one session.
        assertEquals(before + 1, stats().focus.sessions)
        // 900 is 15 × 60 seconds; the first recent entry is the session just recorded, labelled
        // with the length and the silent choice.
        assertEquals("15 分钟 · 静音" to 900, stats().recent.first().let { it.label to it.durationSec })
    }
}
