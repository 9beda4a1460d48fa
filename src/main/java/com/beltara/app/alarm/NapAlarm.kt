/*
 * Schedules and cancels the nap alarm broadcast to NapReceiver through AlarmManager. Regular and
 * snoozed alarms use separate request codes, so each has its own PendingIntent and scheduling one
 * never replaces the other. cancel clears both. The trigger time travels as an extra so the
 * receiver knows which alarm fired.
 */
package com.beltara.app.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * 小憩定时闹钟。到点 NapReceiver 拉起 NapRingActivity 全屏响铃。
 *
 * 精确闹钟需 SCHEDULE_EXACT_ALARM；未授权降级非精确。
 */
object NapAlarm {
    private const val REQUEST_NAP = 3001
    private const val REQUEST_NAP_SNOOZE = 3002
    const val ACTION_RING = "com.beltara.app.action.NAP_RING"
    const val EXTRA_TRIGGER_AT = "nap_trigger_at"

    /** 贪睡默认再响 5 分钟。 */
    const val SNOOZE_MINUTES = 5

    private fun ringPendingIntent(
        context: Context,
        requestCode: Int,
        triggerAt: Long?,
    ): PendingIntent {
        val intent =
            Intent(context, NapReceiver::class.java)
                .setAction(ACTION_RING)
        // cancel passes null. PendingIntent matching ignores extras, so the bare intent still
        // finds the scheduled one.
        if (triggerAt != null) {
            intent.putExtra(EXTRA_TRIGGER_AT, triggerAt)
        }
        // FLAG_UPDATE_CURRENT overwrites the extra on an existing intent with the same request
        // code, so rescheduling carries the new trigger time.
        return PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    fun schedule(
        context: Context,
        triggerAt: Long,
        snooze: Boolean = false,
    ) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pi = ringPendingIntent(context, if (snooze) REQUEST_NAP_SNOOZE else REQUEST_NAP, triggerAt)
        // On API 31+ without exact-alarm permission, the alarm may fire anywhere in a 5-minute
        // window starting at triggerAt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
            am.setWindow(AlarmManager.RTC_WAKEUP, triggerAt, 5 * 60_000L, pi)
            return
        }
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
    }

    fun snooze(
        context: Context,
        minutes: Int = SNOOZE_MINUTES,
    ) {
        // With minutes = 5 at time T, this schedules T + 300000 ms under the snooze request code.
        schedule(context, System.currentTimeMillis() + minutes * 60_000L, snooze = true)
    }

    fun cancel(context: Context) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.cancel(ringPendingIntent(context, REQUEST_NAP, null))
        am.cancel(ringPendingIntent(context, REQUEST_NAP_SNOOZE, null))
    }
}
