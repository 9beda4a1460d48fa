/*
 * Rebuilds the next wake alarm after a reboot or a change of clock time or time zone, and ignores
 * any other action. goAsync keeps the broadcast alive while WakeAlarmScheduler.reschedule runs on
 * the IO dispatcher. finish sits in finally, so the broadcast is released even if rescheduling
 * throws.
 */
package com.beltara.app.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** 开机 / 改时间 / 改时区 → 重建下一次闹钟。 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED,
            -> {
                val pending = goAsync()
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        WakeAlarmScheduler.reschedule(context)
                    } finally {
                        pending.finish()
                    }
                }
            }
        }
    }
}
