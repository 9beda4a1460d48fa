package com.beltara.app.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.beltara.app.data.local.SettingsStore
import java.util.Calendar
import kotlinx.coroutines.flow.first

/**
 * Schedules the wake alarm using [AlarmManager] **exact-and-allow-while-idle** alarms.
 * On Android 12+ without exact-alarm access we degrade to a windowed alarm.
 */
object WakeAlarmScheduler {

    const val ACTION_RING = "com.beltara.app.action.WAKE_RING"
    const val EXTRA_TRIGGER_AT = "trigger_at"
    const val SNOOZE_MINUTES = 5

    private const val REQUEST_ALARM = 2001
    private const val REQUEST_SNOOZE = 2002

    private fun ringPendingIntent(context: Context, requestCode: Int, triggerAt: Long?): PendingIntent {
        val intent = Intent(context, AlarmReceiver::class.java).setAction(ACTION_RING).apply {
            if (triggerAt != null) putExtra(EXTRA_TRIGGER_AT, triggerAt)
        }
        // Extras are not part of PendingIntent matching, so action, receiver and request code
        // identify the alarm, and FLAG_UPDATE_CURRENT swaps in the new trigger extra.
        return PendingIntent.getBroadcast(
            context, requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Next trigger epoch-millis for [repeat] at [hour]:[minute]. Calendar is local time.
     * Unknown repeat values behave like "daily".
     */
    fun nextTriggerMillis(repeat: String, hour: Int, minute: Int, from: Calendar = Calendar.getInstance()): Long? {
        // Clone so the caller's calendar is untouched and can still be the comparison point.
        val cal = (from.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // Must be strictly after now, so a time equal to now moves to the next day.
        when (repeat) {
            SettingsStore.REPEAT_ONCE -> if (!cal.after(from)) cal.advance()   // next day if today's passed
            SettingsStore.REPEAT_WORKDAYS -> while (!cal.after(from) || cal.get(Calendar.DAY_OF_WEEK).let { it < Calendar.MONDAY || it >= Calendar.SATURDAY }) {
                cal.advance()
            }
            SettingsStore.REPEAT_WEEKENDS -> while (!cal.after(from) || cal.get(Calendar.DAY_OF_WEEK).let { it != Calendar.SATURDAY && it != Calendar.SUNDAY }) {
                cal.advance()
            }
            SettingsStore.REPEAT_DAILY -> if (!cal.after(from)) cal.advance()
            else -> if (!cal.after(from)) cal.advance()
        }
        return cal.timeInMillis
    }

    private fun Calendar.advance() = add(Calendar.DAY_OF_YEAR, 1)

    /** Arms an alarm for [triggerAt]. Best-effort: exact-while-idle, else an inexact window. */
    fun scheduleAt(context: Context, triggerAt: Long, snooze: Boolean = false) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Separate request codes keep a snooze from replacing the next regular alarm, and the
        // reverse.
        val pi = ringPendingIntent(context, if (snooze) REQUEST_SNOOZE else REQUEST_ALARM, triggerAt)
        // canScheduleExactAlarms exists only from Android 12, so the version check must come
        // first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
            // No exact-alarm permission: still ring (best effort) via an inexact in-window alarm.
            am.setWindow(AlarmManager.RTC_WAKEUP, triggerAt, 5 * 60_000L, pi)
        } else {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
        }
    }

    /** Snooze: re-ring after [minutes] minutes from now. */
    fun snooze(context: Context, minutes: Int = SNOOZE_MINUTES) {
        // Long arithmetic avoids Int overflow; 5 minutes is 300000 ms.
        scheduleAt(context, System.currentTimeMillis() + minutes * 60_000L, snooze = true)
    }

    /** Cancels the pending normal + snooze alarms. */
    fun cancel(context: Context) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Matches the armed alarm even with no extra, because extras are ignored when matching.
        am.cancel(ringPendingIntent(context, REQUEST_ALARM, null))
        am.cancel(ringPendingIntent(context, REQUEST_SNOOZE, null))
    }

    /** Re-arms the next occurrence from persisted settings. */
    suspend fun reschedule(context: Context): Long? {
        val settings = SettingsStore(context)
        if (!settings.wakeEnabled.first()) { cancel(context); return null }
        val repeat = settings.wakeRepeat.first()
        val hour = settings.wakeTime.first().first
        val minute = settings.wakeTime.first().second
        val next = nextTriggerMillis(repeat, hour, minute) ?: return null
        scheduleAt(context, next)
        return next
    }
}
