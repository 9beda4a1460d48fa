/*
 * Exercises the wake alarm under Robolectric, first through the pure next-trigger calculation for
 * each repeat mode and then end to end. The end-to-end test arms the alarm through settings and
 * WakeAlarmScheduler, fires it from the shadow AlarmManager, checks the ring activity and its
 * full-screen notification, checks re-arming after a daily alarm and after a boot broadcast, and
 * finally checks the ringing screen's volume ramp, its vibration and its snooze. The AppServer
 * rule runs before the compose rule, so the container already points at the local server when
 * services start.
 */
package com.beltara.app.player

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.os.Vibrator
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.beltara.app.alarm.AlarmRingActivity
import com.beltara.app.alarm.WakeAlarmScheduler
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class WakeAlarmTest {
    /**
     * Order 0 makes this the outer rule, so setServerUrl has taken effect before any activity or
     * service launches.
     */
    @get:Rule(order = 0) val server = AppServer()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val app get() = server.app
    private val settings get() = app.container.settings
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    @Test fun nextTriggerForEachRepeatMode() {
        // Friday 2026-12-18 08:00, alarm at 07:00 (and at 09:00 for "daily").
        val fri = Calendar.getInstance().apply { set(2026, Calendar.DECEMBER, 18, 8, 0, 0); set(Calendar.MILLISECOND, 0) }
        // Gives the day of month of the next trigger for [repeat] at [hour]:00, seen from Friday
        // the 18th at 08:00; the !! asserts that every mode used here yields a time.
        fun day(repeat: String, hour: Int = 7) =
            Calendar.getInstance().apply { timeInMillis = WakeAlarmScheduler.nextTriggerMillis(repeat, hour, 0, fri)!! }.get(Calendar.DAY_OF_MONTH)
        // 07:00 has passed on the 18th, so once, daily and weekends land on Saturday the 19th,
        // while workdays skips the weekend to Monday the 21st; daily at 09:00 is still ahead, so
        // it stays on the 18th.
        assertEquals(listOf(19, 19, 21, 19, 18), listOf(day("once"), day("daily"), day("workdays"), day("weekends"), day("daily", 9)))
    }

    @Test fun alarmRingsRampsSnoozesAndIsReArmed() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Writes an enabled 07:00 alarm with the given repeat mode, then calls reschedule so the
        // shadow AlarmManager holds the alarm the following assertions read.
        fun arm(repeat: String) = runBlocking {
            settings.setWakeAlarm(true, 7, 0, repeat, "birds", 10)
            WakeAlarmScheduler.reschedule(app)
        }
        arm("once")
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(WakeAlarmScheduler.nextTriggerMillis("once", 7, 0), alarm.triggerAtTime)
        alarms.fireAlarm(alarm)
        // Firing only posts work, so the main looper is stepped until an activity start has been
        // recorded.
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(AlarmRingActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // Notification 2003 must carry a full-screen intent, the route Android uses to show the
        // ring screen over a locked device.
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(2003).fullScreenIntent != null)
        // A "once" alarm switches itself off; a daily one is armed again for the next day.
        waitUntil { runBlocking { !settings.wakeEnabled.first() } }
        arm("daily")
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        waitUntil { alarms.peekNextScheduledAlarm() != null }
        // A reboot arms it again.
        WakeAlarmScheduler.cancel(app)
        // Cancelling first empties the queue, so any alarm seen afterwards comes from the boot
        // broadcast's handling.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        waitUntil { alarms.peekNextScheduledAlarm() != null }

        var player: ShadowMediaPlayer? = null
        // Every media file reports a 60-second duration to the shadow player, and the create
        // listener keeps the shadow of the player the ring screen builds, so its volume can be
        // read later.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
        ActivityScenario.launch(AlarmRingActivity::class.java).use {
            compose.waitUntil(60_000) { compose.onAllNodesWithText("唤醒声 · 系统闹钟声 · 音量渐强 10秒").fetchSemanticsNodes().isNotEmpty() }
            // A second at a time, idling between, so each ramp step's resumption runs before the next advance.
            repeat(11) { compose.mainClock.advanceTimeBy(1_000); compose.waitForIdle() }
            // After eleven one-second steps the left channel must sit at 0.95, within 0.001.
            assertEquals(0.95f, player!!.leftVolume, 0.001f)
            assertTrue(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)
            // The snooze button must stop vibration and set a new alarm, both of which are checked
            // after the activity has closed.
            compose.onNodeWithText("再睡 5 分钟").performClick()
        }
        assertFalse(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)
        val snoozeAt = System.currentTimeMillis() + 5 * 60_000L
        // Allows 10 seconds either way, since snoozeAt is computed after the click, on the test's
        // own clock.
        assertTrue(alarms.scheduledAlarms.any { kotlin.math.abs(it.triggerAtTime - snoozeAt) < 10_000 })
    }
}
