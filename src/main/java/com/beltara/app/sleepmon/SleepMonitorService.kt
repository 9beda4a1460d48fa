/*
 * Runs an overnight microphone session as a foreground service. onStartCommand promotes the
 * service, then startRecording sets up an AudioRecord, a timed partial wake lock and a worker
 * thread. The thread reads chunks and measures each chunk's level against a slowly tracked noise
 * floor. It opens a WAV segment when a chunk is loud and closes it after sustained quiet or at a
 * length cap. Kept segments go into a list under segmentsLock, and the session is rewritten to
 * SleepMonitorStore after each one and once more at the end. Progress goes out through the
 * companion state flow and the notification. onDestroy clears running to end the loop.
 */
package com.beltara.app.sleepmon

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import com.beltara.app.MainActivity
import com.beltara.app.R
import java.io.File
import kotlin.math.log10
import kotlin.math.sqrt
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * 睡眠监测前台服务：用 AudioRecord 分块录音，对"明显发声段"做裁段，
 * 并用 WavWriter 原生写 WAV。
 *
 * ## 采样与分析
 * - 16kHz 单声道 16-bit PCM，1024 样本一块读。
 * - 每块算 RMS 得到 dB、过零次数得到粗估频率。
 * - 噪底跟踪：缓慢平均，噪底越高触发阈值越高，避免持续风扇声反复建段。
 *
 * ## 触发规则
 * - 当前没在录：dB 显著高于噪底（比如高 9dB）→ 开段。
 * - 当前在录：dB 降回噪底附近 5dB 内且静默超过 1200ms → 关段。
 * - 单段最长 15 秒，超了强制切段（长持续噪声别让文件无限大）。
 * - 两段之间至少 2 秒间隔，避免频繁开关。
 *
 * ## 归档
 * 每段关闭后写入 [SleepMonitorStore]，停止时写完整会话。
 * 总段数达到 [MAX_SEGMENTS] 后不再开新段，防止无限炸盘。
 *
 * ## 能耗 / 锁屏
 * - 前台服务 + foregroundServiceType=microphone 常驻。
 * - PARTIAL_WAKE_LOCK 保证屏幕熄灭时 CPU 仍跑。
 *
 * ## 单会话约束
 * 单次会话最长 10 小时（夜间足够）；超时自动停。
 */
class SleepMonitorService : Service() {

    private var recordThread: Thread? = null
    /**
     * Written on the main thread in onDestroy and checked by the worker before every chunk.
     */
    @Volatile private var running = false
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            stopSelf()
            return START_NOT_STICKY
        }

        // A repeated start while running neither re-promotes the service nor opens a second
        // recorder. After a sticky restart, the intent is null, running is false in the new
        // instance, and a new session begins.
        if (running) return START_STICKY  // 已在运行不重复拉起

        // The microphone foreground type is passed only on Android 11 (API 30) and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            startForeground(NOTIFICATION_ID, buildNotification(0), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } else {
            startForeground(NOTIFICATION_ID, buildNotification(0))
        }
        // startForeground comes first, as startForegroundService in the companion requires. If
        // setup then fails, stopSelf ends the service.
        startRecording()
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        // Waits up to 2 s for the worker to close files and save. After that, teardown continues
        // and the thread finishes on its own.
        recordThread?.join(2000)
        wakeLock?.let { if (it.isHeld) it.release() }
        state.value = SleepMonitorState.Idle
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    @SuppressLint("MissingPermission")
    private fun startRecording() {
        val sessionDir = SleepMonitorStore.newSessionDir(this)
        val sessionStartMs = System.currentTimeMillis()
        val segments = mutableListOf<SleepSegment>()
        // Guards segments. Every size read, add and copy in persistSession locks on it.
        val segmentsLock = Any()

        val minBuf = AudioRecord.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        // getMinBufferSize returns a negative error code for an unsupported format, so the service
        // stops without recording.
        if (minBuf <= 0) {
            stopSelf()
            return
        }

        // Four times the minimum buffer leaves headroom between capture and the 1024-sample reads.
        val recorder = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            minBuf * 4,
        )
        if (recorder.state != AudioRecord.STATE_INITIALIZED) {
            recorder.release()
            stopSelf()
            return
        }

        val pm = getSystemService(POWER_SERVICE) as PowerManager
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "beltara:sleepmon").also {
            // The timeout is 36,060,000 ms, ten hours plus a minute. The lock frees itself even if
            // onDestroy never runs.
            it.acquire(MAX_SESSION_MS + 60_000)
        }

        running = true
        state.value = SleepMonitorState.Monitoring(sessionStartMs, segmentCount = 0, lastSegmentAt = 0L)
        refreshNotification(0)

        recordThread = Thread {
            recorder.startRecording()
            // At 16 kHz, 1024 samples is 64 ms of audio per chunk.
            val buf = ShortArray(1024)

            // 噪底估计（dB）。缓慢平均，初值假设环境安静 -65dB。
            var noiseFloorDb = -65f

            // A non-null writer means a segment is open. That one variable switches the loop
            // between the idle and recording branches.
            var writer: WavWriter? = null
            var segStartMs = 0L
            var segSamples = 0L
            var segPeakDb = -90f
            var segZeroCrossings = 0L             // 过零次数求和（给频率估计用）
            // 0 means no quiet streak is under way.
            var segQuietStartMs = 0L
            // Wall-clock time before which no new segment may open.
            var cooldownUntilMs = 0L
            // The 10-hour cap uses elapsedRealtime, so clock changes do not affect it. Segment
            // timing uses currentTimeMillis.
            val startElapsed = SystemClock.elapsedRealtime()

            while (running) {
                val nowMs = SystemClock.elapsedRealtime()
                if (nowMs - startElapsed >= MAX_SESSION_MS) break

                val read = recorder.read(buf, 0, buf.size)
                // A zero or negative result skips the chunk, and the loop keeps going.
                if (read <= 0) continue

                val wallMs = System.currentTimeMillis()

                // RMS + 过零 -> dB + 频率估算
                var sumSq = 0.0
                var zeroCrossings = 0
                for (i in 0 until read) {
                    val s = buf[i].toDouble()
                    sumSq += s * s
                    // Counts sign changes between neighbouring samples. A sample of 0 counts as
                    // non-negative.
                    if (i > 0 && (buf[i - 1].toInt() < 0) != (buf[i].toInt() < 0)) zeroCrossings++
                }
                val rms = sqrt(sumSq / read)
                // dB relative to full scale: an RMS of 32768 gives 0 dB, and an RMS of about 82
                // gives about -52 dB. An all-zero chunk is pinned at -90.
                val db = if (rms > 0) (20.0 * log10(rms / 32768.0)).toFloat() else -90f

                if (writer == null) {
                    // 非录态：慢更新噪底
                    noiseFloorDb = noiseFloorDb * 0.995f + db * 0.005f
                    val trigger = noiseFloorDb + TRIGGER_OVER_DB
                    // 冷却期 / 太轻 / 总段数达上限都不开段
                    if (db > trigger && db > -52f && wallMs >= cooldownUntilMs &&
                        synchronized(segmentsLock) { segments.size } < MAX_SEGMENTS
                    ) {
                        // Only this thread adds to segments, so this index matches the name
                        // rebuilt on close.
                        val idx = synchronized(segmentsLock) { segments.size }
                        writer = WavWriter(File(sessionDir, "seg-$idx.wav"))
                        segStartMs = wallMs
                        segSamples = 0L
                        segPeakDb = db
                        segZeroCrossings = 0L
                        segQuietStartMs = 0L
                    }
                } else {
                    // 录态：继续写
                    writer.write(buf, read)
                    segSamples += read
                    segZeroCrossings += zeroCrossings.toLong()
                    if (db > segPeakDb) segPeakDb = db

                    val segDurMs = wallMs - segStartMs
                    // The floor stays frozen during a segment. With the floor at -60, any chunk at
                    // or below -55 counts as quiet.
                    val backToFloor = db <= noiseFloorDb + KEEP_OVER_DB
                    if (backToFloor) {
                        if (segQuietStartMs == 0L) segQuietStartMs = wallMs
                    } else {
                        segQuietStartMs = 0L
                    }
                    // Example: loud until 3.0 s, then quiet from 3.0 s. The segment closes on the
                    // first chunk at or after 4.2 s. Nonstop sound is cut at 15 s.
                    val shouldClose =
                        (segQuietStartMs > 0L && wallMs - segQuietStartMs >= TAIL_MS && segDurMs >= SEGMENT_MIN_MS) ||
                        segDurMs >= MAX_SEGMENT_MS

                    if (shouldClose) {
                        writer.close()
                        if (segDurMs >= SEGMENT_MIN_MS) {
                            // Zero crossings per sample, halved. For example, 1000 crossings over
                            // 16000 samples gives 0.03125.
                            val avgFreq = if (segSamples > 0) segZeroCrossings.toFloat() / (segSamples * 2f) else 0f
                            val fileName = "seg-${synchronized(segmentsLock) { segments.size }}.wav"
                            val segment = SleepSegment(
                                file = fileName,
                                startMs = segStartMs,
                                durationMs = segDurMs,
                                peakDb = segPeakDb,
                                zcr = avgFreq,
                                env = writer.getEnvelope().joinToString(","),
                            )
                            val n = synchronized(segmentsLock) {
                                segments.add(segment)
                                segments.size
                            }
                            // The session is saved after every segment with endedAt 0, so segments
                            // already closed stay on disk if the process dies.
                            persistSession(segmentsLock, sessionDir, sessionStartMs, segments, false)
                            // lastSegmentAt is the wall-clock time at which this segment closed.
                            state.value = SleepMonitorState.Monitoring(sessionStartMs, n, wallMs)
                            refreshNotification(n)
                        } else {
                            // 太短直接丢弃
                            File(sessionDir, writer.getFileName()).delete()
                        }
                        writer = null
                        // No new segment can open for 2 s of wall-clock time after any close.
                        cooldownUntilMs = wallMs + 2000
                    }
                }
            }

            // 循环结束：收尾
            writer?.let {
                runCatching { it.close() }
            }
            // Any exception from stop is swallowed, so release and the final save still run.
            runCatching { recorder.stop() }
            recorder.release()

            // This final save marks the session done with a real endedAt, before old sessions are
            // pruned.
            persistSession(segmentsLock, sessionDir, sessionStartMs, segments, true)
            SleepMonitorStore.prune(this)
            // Still running here means the 10-hour cap ended the loop, so the service stops itself.
            if (running) stopSelf()
        }.also { it.start() }
    }

    /**
     * Rebuilds the whole session from a copy of the list taken under the lock. endedAt stays 0
     * until done is true.
     */
    private fun persistSession(
        lock: Any,
        sessionDir: File,
        startMs: Long,
        segments: List<SleepSegment>,
        done: Boolean,
    ) {
        synchronized(lock) {
            val session = SleepSession(
                startedAt = startMs,
                endedAt = if (done) System.currentTimeMillis() else 0L,
                segments = segments.toList(),
            )
            SleepMonitorStore.save(sessionDir, session)
        }
    }

    private fun buildNotification(segmentCount: Int): Notification {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The channel is registered on every build. Registering the same id again only updates the
        // existing channel.
        val channel = NotificationChannel(CHANNEL_ID, "睡眠监测", NotificationManager.IMPORTANCE_LOW).apply {
            setShowBadge(false)
        }
        nm.createNotificationChannel(channel)

        // Request codes 0 and 1 keep the open and stop intents from replacing each other.
        val openIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java).setAction("com.beltara.app.action.SHORTCUT_SLEEP"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val stopIntent = PendingIntent.getService(
            this, 1,
            Intent(this, SleepMonitorService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val line = if (segmentCount > 0) "已记录 $segmentCount 段声音 · 早安后回听报告"
            else "正在倾听夜里的声音，明早给你一份报告"

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_widget_moon)
            .setContentTitle("睡眠监测中")
            .setContentText(line)
            .setContentIntent(openIntent)
            .addAction(R.drawable.ic_widget_pause, "结束监测", stopIntent)
            .setOngoing(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
    }

    private fun refreshNotification(segmentCount: Int) {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Posting under the same id replaces the foreground notification in place.
        nm.notify(NOTIFICATION_ID, buildNotification(segmentCount))
    }

    companion object {
        private const val CHANNEL_ID = "sleep_monitor"
        private const val NOTIFICATION_ID = 2004
        private const val ACTION_STOP = "com.beltara.app.sleepmon.STOP"

        private const val SAMPLE_RATE = 16000
        private const val MAX_SESSION_MS = 10L * 60 * 60 * 1000   // 单次会话最多 10 小时
        private const val MAX_SEGMENTS = 120                       // 最多记录 120 段，总大小约 120 * 15s;防爆盘
        private const val MAX_SEGMENT_MS = 15_000L                 // 单段最长 15 秒
        private const val SEGMENT_MIN_MS = 1_200L                  // 短于 1.2 秒丢弃
        private const val TAIL_MS = 1_200L                         // 静默 1.2 秒后关段
        private const val TRIGGER_OVER_DB = 9f                     // 声音要比噪底高 9dB 才开段
        private const val KEEP_OVER_DB = 5f                        // 持续发声时只要比噪底+5 就算"还在叫"

        /**
         * Shared by the whole process. Monitoring is set when recording starts, a new value comes
         * after each kept segment, and onDestroy resets it to Idle.
         */
        val state = MutableStateFlow<SleepMonitorState>(SleepMonitorState.Idle)

        fun start(context: Context) {
            // The started service must then call startForeground, which onStartCommand does before
            // recording.
            context.startForegroundService(Intent(context, SleepMonitorService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, SleepMonitorService::class.java))
        }

        /**
         * Reflects the state flow only, not whether the worker thread is still alive.
         */
        fun isRunning(): Boolean = state.value is SleepMonitorState.Monitoring
    }
}
