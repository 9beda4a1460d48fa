/*
 * Runs bedtime routines through RoutineScreen and the routine engine. The first test starts the
 * first template and checks that step 1 of 3 is 4-7-8 breathing lasting 120 s. It then skips ahead
 * and expects the template's track queued and a 30-minute sleep timer, with the end button opening
 * the player and the engine back at IDLE. The second test builds a custom routine, checks the
 * config stored as JSON in settings, runs it with 60 s of box breathing, and expects track 27
 * queued, a 15-minute timer and the goodnight button closing the screen.
 */
package com.beltara.app.ui.screens.routine

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import com.beltara.app.TestApp
import com.beltara.app.player.RoutineEngine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RoutineScreenTest {
    @get:Rule val rule = createComposeRule()

    private fun waitText(t: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }

    @Test fun templateRunsBreatheSoundTimerAndEndOpensPlayer() {
        val c = TestApp.signedIn()
        var opened = false
        rule.setContent { RoutineScreen(onBack = {}, onOpenPlayer = { opened = true }) }
        waitText("经典睡前仪式")
        // Several start buttons exist; index 0 belongs to the first template.
        rule.onAllNodesWithText("开始仪式")[0].performClick()
        waitText("第 1/3 步")
        rule.onNodeWithText("4-7-8 呼吸").assertExists()
        assertEquals(120, c.routineEngine.state.value.breatheTotalSec)
        rule.onNodeWithText("跳过呼吸，直接听声音").performClick()
        waitText("仪式完成")
        // The sound step queued the template's track and the timer step set 30 minutes.
        assertEquals(2L, c.playerConnection.getCurrentQueue().single().id)
        // The range starts at 1, so a cleared timer such as -1 fails; the top is 30 × 60,000 =
        // 1,800,000 ms.
        rule.waitUntil(5_000) { c.playerConnection.sleepRemainingMs.value in 1..30 * 60_000L }
        rule.onNodeWithText("去看看正在播的声音").performClick()
        assertTrue(opened)
        assertEquals(RoutineEngine.Phase.IDLE, c.routineEngine.state.value.phase)
    }

    @Test fun customRoutineIsSavedRunsAndEndsWithGoodnight() {
        val c = TestApp.signedIn()
        var closed = false
        rule.setContent { RoutineScreen(onBack = { closed = true }, onOpenPlayer = {}) }
        waitText("经典睡前仪式")
        listOf("方块呼吸", "呼吸 1 分钟", "德尔塔深睡波", "15 分钟后停止").forEach {
            // The options sit in a scrollable list, so each is scrolled into view before it is
            // clicked.
            rule.onNode(hasScrollAction()).performScrollToNode(hasText(it))
            rule.onNodeWithText(it).performClick()
        }
        rule.waitUntil(5_000) {
            // Waits until the last choice is saved, shown by timerMin 15 in the stored JSON.
            runBlocking { c.settings.customRoutineJson.first() }.orEmpty().contains("\"timerMin\":15")
        }
        // The four choices map to the four constructor values in order: box breathing, 1 minute,
        // track 27 and 15 timer minutes.
        val saved = cfgJson.decodeFromString<CustomRoutineCfg>(runBlocking { c.settings.customRoutineJson.first() }!!)
        assertEquals(CustomRoutineCfg("box", 1, 27L, 15), saved)

        rule.onNode(hasScrollAction()).performScrollToNode(hasText("开始我的仪式"))
        rule.onNodeWithText("开始我的仪式").performClick()
        waitText("第 1/3 步")
        // The 1 minute chosen becomes 60 seconds of breathing.
        assertEquals(60, c.routineEngine.state.value.breatheTotalSec)
        rule.onNodeWithText("方块呼吸").assertExists()
        rule.onNodeWithText("跳过呼吸，直接听声音").performClick()
        waitText("仪式完成")
        assertEquals(27L, c.playerConnection.getCurrentQueue().single().id)
        // 15 × 60,000 = 900,000 ms is the upper bound for the custom timer.
        rule.waitUntil(5_000) { c.playerConnection.sleepRemainingMs.value in 1..15 * 60_000L }
        rule.onNodeWithText("好了，晚安").performClick()
        assertTrue(closed)
    }
}
