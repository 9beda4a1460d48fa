package com.beltara.app.player

import android.app.AlarmManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.beltara.app.nap.NapRingActivity
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.time.Instant
import kotlin.math.abs

/**
 * NapEngine counts down by System.currentTimeMillis, which follows Robolectric's clock only in instrumented packages.
 * The ring screen is laid out for a phone: on Robolectric's default 320x470 dp its buttons get no room.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.beltara.app.player"], qualifiers = "w411dp-h891dp")
class NapAlarmTest {
    @get:Rule(order = 0) val server = AppServer { path ->
        if (path == "/api/v1/mixer/sounds") MockResponse().setBody("""{"items":[{"key":"rain","name":"雨","audioUrl":"/a/rain.wav"}]}""") else null
    }
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test fun napThatEndsInTheAppStillRingsWithItsMinutesAndSound() {
        val app = server.app
        val nap = app.container.napEngine
        nap.start(20, "rain", "屋檐细雨")
        // The nap is stored (for a ring after a restart) before its twenty minutes pass.
        waitUntil { runBlocking { app.container.settings.napSessionMeta().first } == nap.state.value.endAtMillis }
        ShadowSystemClock.advanceBy(Duration.ofMinutes(20))
        waitUntil { nap.state.value.phase == NapEngine.Phase.DONE }

        // The countdown ended first; the alarm stays armed and rings without recording the nap again.
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(NapRingActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        ActivityScenario.launch(NapRingActivity::class.java).use {
            val text = "刚刚小睡了 20 分钟 · 20 分钟 · 屋檐细雨"
            // Frames by hand: the screen animates without end, and its own clock would end the ring after two minutes.
            compose.mainClock.autoAdvance = false
            compose.waitUntil(60_000) { compose.mainClock.advanceTimeByFrame(); compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("轻唤醒 · 屋檐细雨 · 音量渐强 12 秒").assertExists()
            compose.onNodeWithText("再睡 5 分钟").performClick()
        }
        // NapAlarm is not instrumented: its snooze is 5 minutes after the real time.
        val snoozeAt = Instant.now().toEpochMilli() + 5 * 60_000L
        assertTrue(alarms.scheduledAlarms.any { abs(it.triggerAtTime - snoozeAt) < 10_000 })
        assertEquals(1, server.bodies("POST /api/v1/mind/sessions").size)
    }
}
