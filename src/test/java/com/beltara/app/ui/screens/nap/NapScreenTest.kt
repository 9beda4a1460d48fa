/*
 * Drives the nap screen end to end: it picks a 10-minute length and the rain sound, starts the
 * nap, and checks that the mixer plays only that sound, that the countdown runs and that an alarm
 * is set for the nap engine's end time. Firing that alarm through the shadow AlarmManager must
 * show the wake-up text, start NapRingActivity and add exactly one nap session to the library's
 * mind stats.
 */
package com.beltara.app.ui.screens.nap

import android.app.AlarmManager
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.beltara.app.BeltaraApp
import com.beltara.app.TestApp
import com.beltara.app.nap.NapRingActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NapScreenTest {
    /**
     * One signed-in container is used both by the naps() helper and by the test body.
     */
    private val c = TestApp.signedIn()
    @get:Rule val rule = createComposeRule()

    /**
     * getOrThrow makes a failed stats request fail the test, so an error is never counted as zero
     * naps.
     */
    private fun naps() = runBlocking { c.libraryRepo.mindStats().getOrThrow() }.recent.filter { it.type == "nap" }
    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun aNapWithItsSoundArmsTheAlarmCountsDownAndEndsInTheRingScreenWithOneSession() {
        val app = ApplicationProvider.getApplicationContext<BeltaraApp>()
        val before = naps().size
        rule.setContent { NapScreen(onBack = {}) }
        waitFor("屋檐细雨")
        rule.onNodeWithText("10 分钟").performClick()
        rule.onNodeWithText("屋檐细雨").performClick()
        rule.onNodeWithText("开始小睡").performClick()
        waitFor("10 分钟 · 屋檐细雨")
        assertEquals(setOf("rain"), c.mixerEngine.active.value.keys)
        // Text containing 09:5 means the countdown has dropped below 10:00, so the timer is
        // ticking and not just showing the start value.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("09:5", substring = true).fetchSemanticsNodes().isNotEmpty() }

        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(c.napEngine.state.value.endAtMillis, alarm.triggerAtTime)
        alarms.fireAlarm(alarm)
        waitFor("睡醒啦 · 10 分钟 · 屋檐细雨")
        assertEquals(NapRingActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        rule.waitUntil(10_000) { naps().size > before }
        // Waits one more second after the first new session appears, so a second, duplicate
        // session would also have time to land before the exact count is checked.
        Thread.sleep(1_000)
        assertEquals(before + 1, naps().size)
        // The first nap entry must carry the nap's label and 600 seconds, that is 10 × 60.
        assertEquals("10 分钟 · 屋檐细雨" to 600, naps().first().let { it.label to it.durationSec })
    }
}
