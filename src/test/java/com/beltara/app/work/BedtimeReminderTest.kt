/*
 * Schedules the bedtime reminder for 22:30 and checks that it is a daily repeating alarm at the
 * time WakeAlarmScheduler computes. It then fires the alarm's PendingIntent twice. With today's
 * check-in stored, no notification 2005 appears; with an old date, one does, and tapping it sends
 * the sleep shortcut action. Cancelling must leave no alarm scheduled.
 */
package com.beltara.app.work

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import com.beltara.app.alarm.WakeAlarmScheduler
import com.beltara.app.data.local.SettingsStore
import com.beltara.app.player.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class BedtimeReminderTest {
    @Test fun remindsDailyAtItsTimeUnlessCheckedInToday() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Granted so that a missing notification can only be due to the check-in, not to the
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        BedtimeReminderScheduler.schedule(app, 22, 30)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(WakeAlarmScheduler.nextTriggerMillis("daily", 22, 30), alarm.triggerAtTime)
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val settings = SettingsStore(app)

        // Today's date in the same yyyy-MM-dd form the check-in stores.
        runBlocking { settings.setLastCheckinDate(SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())) }
        alarm.operation!!.send()
        ShadowLooper.idleMainLooper()
        // There is nothing to wait on when no notification is expected, so a fixed pause gives the
        // receiver time to act.
        Thread.sleep(500)
        assertNull(nm.getNotification(2005))

        // A long-past date means no check-in today, so the reminder should now post.
        runBlocking { settings.setLastCheckinDate("2000-01-01") }
        alarm.operation!!.send()
        waitUntil { nm.getNotification(2005) != null }
        assertEquals("com.beltara.app.action.SHORTCUT_SLEEP", shadowOf(nm.getNotification(2005).contentIntent).savedIntent.action)

        BedtimeReminderScheduler.cancel(app)
        assertNull(alarms.peekNextScheduledAlarm())
    }
}
