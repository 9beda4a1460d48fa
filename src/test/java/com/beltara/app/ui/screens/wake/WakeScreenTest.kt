/*
 * Walks the wake-alarm screen through switching on, picking 8:00, a workday repeat, a sound and a
 * ramp of 15. After each change the test waits until the setting is stored. Where the change
 * should move the alarm, it also waits until the alarm manager holds one at the time
 * WakeAlarmScheduler.nextTriggerMillis computes. Exact alarms are reported as not allowed at
 * first, so the screen's prompt to allow them is checked as well. A second SettingsStore on the
 * same context reads back what the screen saved.
 */
package com.beltara.app.ui.screens.wake

import android.app.AlarmManager
import android.content.Context
import android.provider.Settings
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.beltara.app.BeltaraApp
import com.beltara.app.TestApp
import com.beltara.app.alarm.WakeAlarmScheduler
import com.beltara.app.data.local.SettingsStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h2000dp")
class WakeScreenTest {
    @get:Rule val rule = createComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<BeltaraApp>()

    @Test fun timeRepeatSoundAndRampAreSavedAndArmed_withTheNextRingShown() {
        TestApp.container()
        // Reporting that exact alarms cannot be scheduled makes the screen offer its "开启" prompt.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        val store = SettingsStore(app)
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // Compares the next scheduled alarm with the scheduler's own calculation, so the test
        // keeps no clock of its own.
        fun armedFor(repeat: String, h: Int, m: Int) = rule.waitUntil(10_000) {
            alarms.peekNextScheduledAlarm()?.triggerAtMs == WakeAlarmScheduler.nextTriggerMillis(repeat, h, m)
        }
        // Runs the suspending settings read on each poll until it equals the wanted value.
        fun <T> saved(read: suspend SettingsStore.() -> T, want: T) = rule.waitUntil(10_000) { runBlocking { store.read() } == want }
        rule.setContent { WakeScreen(onClose = {}) }

        rule.onNodeWithText("开启").performClick()
        // The prompt must open the system page for allowing exact alarms.
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(app).nextStartedActivity.action)

        rule.onNodeWithTag("wake:toggle").performClick()
        saved({ wakeEnabled.first() }, true)
        // Switching on alone arms the defaults, daily at 07:00.
        armedFor("daily", 7, 0)

        rule.onNodeWithTag("wake:clock").performClick()
        rule.onNodeWithContentDescription("8 hours").performClick()
        rule.onNodeWithText("保存").performClick()
        saved({ wakeTime.first() }, 8 to 0)
        armedFor("daily", 8, 0)

        rule.onNodeWithTag("wake:repeat:workdays").performClick()
        saved({ wakeRepeat.first() }, "workdays")
        armedFor("workdays", 8, 0)
        rule.onNodeWithTag("wake:sound:piano").performClick()
        saved({ wakeSound.first() }, "piano")
        rule.onNodeWithTag("wake:ramp:15").performClick()
        saved({ wakeRampSec.first() }, 15)

        // A Chinese locale gives the weekday name in the form the screen is expected to show.
        val next = SimpleDateFormat("M月d日 EEEE HH:mm", Locale.CHINESE).format(Date(WakeAlarmScheduler.nextTriggerMillis("workdays", 8, 0)!!))
        rule.waitUntil(5_000) { rule.onAllNodesWithText("下一次：$next").fetchSemanticsNodes().isNotEmpty() }
        // The chosen time appears as 08:00.
        rule.onNodeWithText("08:00").assertExists()
    }
}
