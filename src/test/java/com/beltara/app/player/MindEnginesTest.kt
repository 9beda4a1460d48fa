package com.beltara.app.player

import android.app.AlarmManager
import com.beltara.app.data.remote.RoutineStepDto
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** The engines count down by System.currentTimeMillis, which follows Robolectric's clock only in instrumented packages. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.beltara.app.player"])
class MindEnginesTest {
    @get:Rule val server = AppServer()

    @Test fun focusNapAndRoutineEachRecordOneSession() {
        val c = server.app.container
        c.focusEngine.start(1, null, "")
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61))
        waitUntil { c.focusEngine.state.value.phase == FocusEngine.Phase.DONE }

        // The nap's alarm fires while its countdown still runs: NapReceiver hands it to the engine.
        c.napEngine.start(5, null, "")
        val alarms = shadowOf(server.app.getSystemService(AlarmManager::class.java))
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        waitUntil { c.napEngine.state.value.phase == NapEngine.Phase.DONE }

        // A breathe step counts its full length.
        c.routineEngine.start("晚安", "", listOf(RoutineStepDto("breathe", sec = 3)))
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6))
        waitUntil { c.routineEngine.state.value.phase == RoutineEngine.Phase.SOUND }

        waitUntil { server.bodies("POST /api/v1/mind/sessions").size >= 3 }
        // The nap's end time has passed: a countdown still running would record it again within a pass of its loop.
        Thread.sleep(1500)
        assertEquals(
            listOf(
                """{"type":"focus","label":"1 分钟 · 静音","durationSec":60}""",
                """{"type":"nap","label":"5 分钟 · 静音","durationSec":300}""",
                """{"type":"routine","label":"晚安","durationSec":3}""",
            ),
            server.bodies("POST /api/v1/mind/sessions").sortedBy { it.substringAfter("\"type\":\"") },
        )
    }
}
