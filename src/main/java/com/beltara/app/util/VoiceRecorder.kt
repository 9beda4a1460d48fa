/*
 * Records 16 kHz mono 16-bit microphone audio on a background thread and reports a 0 to 1 peak
 * level after each read. On stop it wraps the samples in a 44-byte WAV header. start opens an
 * AudioRecord and launches a loop that appends little-endian bytes to a shared buffer. stop and
 * cancel both clear the running flag, join the thread and release the recorder. stop writes a file
 * only when enough audio was captured, while cancel discards the data.
 */
package com.beltara.app.util

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * 麦克风录音 → 16kHz 单声道 16bit PCM WAV。
 * 边录边回调实时音量(0~1)；停止后封装为 WAV 文件。
 */
class VoiceRecorder(
    private val maxSeconds: Int = MAX_SECONDS,
    private val minSeconds: Int = MIN_SECONDS,
) {
    private var audioRecord: AudioRecord? = null
    private var thread: Thread? = null
    /**
     * Volatile because the loop thread reads it while start, stop, cancel or the auto-stop branch
     * write it.
     */
    @Volatile private var running = false
    /**
     * Shared by the loop thread and by stop and cancel, so each access to it is synchronized on
     * the stream.
     */
    private val pcm = ByteArrayOutputStream()
    private var startedAt = 0L

    fun isRecording(): Boolean = running

    /** 当前已录时长(秒) */
    fun elapsedSec(): Int = if (running) ((System.currentTimeMillis() - startedAt) / 1000).toInt() else 0

    /**
     * 开始录音。onAmplitude 在录音线程回调 0~1 振幅。
     * @return true 启动成功；false 设备不支持/失败
     */
    @SuppressLint("MissingPermission")
    fun start(onAmplitude: (Float) -> Unit, onAutoStop: () -> Unit): Boolean {
        // A second start while a recording is active fails instead of opening another recorder.
        if (running) return false
        val minBuf = AudioRecord.getMinBufferSize(
            SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
        )
        if (minBuf <= 0) return false
        val rec = try {
            AudioRecord(
                MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBuf * 4,
            )
        } catch (e: Exception) { return false }
        // A recorder that did not initialize is released here, and start reports false.
        if (rec.state != AudioRecord.STATE_INITIALIZED) { rec.release(); return false }

        audioRecord = rec
        pcm.reset()
        running = true
        startedAt = System.currentTimeMillis()
        rec.startRecording()

        thread = Thread {
            val buf = ShortArray(1024)
            while (running) {
                val n = rec.read(buf, 0, buf.size)
                if (n > 0) {
                    val bytes = ByteArray(n * 2)
                    for (i in 0 until n) {
                        // Each sample is written low byte first, which matches the little-endian
                        // PCM that the WAV header declares.
                        bytes[i * 2] = (buf[i].toInt() and 0xFF).toByte()
                        bytes[i * 2 + 1] = ((buf[i].toInt() shr 8) and 0xFF).toByte()
                    }
                    synchronized(pcm) { pcm.write(bytes) }
                }
                var peak = 0
                for (i in 0 until n) {
                    val v = kotlin.math.abs(buf[i].toInt()); if (v > peak) peak = v
                }
                // The peak of the read is divided by 32767. A sample of -32768 would give slightly
                // more than 1, so the value is clamped.
                onAmplitude((peak / 32767f).coerceIn(0f, 1f))
                // Once the limit is reached, the loop ends itself and calls onAutoStop on the
                // recording thread. The caller still has to call stop or cancel to release the
                // recorder and get the file.
                if (elapsedSec() >= maxSeconds) {
                    running = false
                    onAutoStop()
                }
            }
        }.also { it.start() }
        return true
    }

    /** 停止录音并写出 WAV 到 outFile。不足最短时长返回 null。 */
    fun stop(outFile: File): File? {
        running = false
        // Waits up to one second for the loop to finish its last read before the recorder is
        // stopped and released.
        try { thread?.join(1000) } catch (_: InterruptedException) {}
        thread = null
        audioRecord?.let { try { it.stop() } catch (_: Exception) {}; it.release() }
        audioRecord = null

        val raw = synchronized(pcm) { pcm.toByteArray() }
        // byteRate = 16000 * 1 * 2 = 32000 → 秒数
        if (raw.size / 32000 < minSeconds) return null
        // 44 字节 WAV 头：PCM、单声道、16kHz、16bit
        val header = ByteArray(44)
        // The RIFF size is the data length plus 36, the header bytes that follow this field.
        header.writeStr(0, "RIFF"); header.writeIntLe(4, raw.size + 36); header.writeStr(8, "WAVE")
        header.writeStr(12, "fmt "); header.writeIntLe(16, 16); header.writeShortLe(20, 1); header.writeShortLe(22, 1)
        header.writeIntLe(24, SAMPLE_RATE); header.writeIntLe(28, 32000); header.writeShortLe(32, 2); header.writeShortLe(34, 16)
        header.writeStr(36, "data"); header.writeIntLe(40, raw.size)
        outFile.parentFile?.mkdirs()
        outFile.writeBytes(header + raw)
        return outFile
    }

    /** 取消录音（丢弃数据） */
    fun cancel() {
        running = false
        try { thread?.join(500) } catch (_: InterruptedException) {}
        thread = null
        audioRecord?.let { try { it.stop() } catch (_: Exception) {}; it.release() }
        audioRecord = null
        synchronized(pcm) { pcm.reset() }
    }

    /** 界面销毁时释放录音（同 cancel） */
    fun release() = cancel()

    private fun ByteArray.writeStr(off: Int, s: String) {
        for (i in 0 until s.length) this[off + i] = s[i].code.toByte()
    }

    private fun ByteArray.writeIntLe(off: Int, v: Int) {
        for (i in 0 until 4) this[off + i] = ((v shr (i * 8)) and 0xFF).toByte()
    }

    private fun ByteArray.writeShortLe(off: Int, v: Int) {
        for (i in 0 until 2) this[off + i] = ((v shr (i * 8)) and 0xFF).toByte()
    }

    companion object {
        const val SAMPLE_RATE = 16000
        /** 默认最长录音秒数 */
        const val MAX_SECONDS = 30
        /** 默认最短录音秒数 */
        const val MIN_SECONDS = 6
        /** 单段最长 10 分钟 */
        const val LIVE_MAX_SECONDS = 600
        /** 单段最短 3 秒 */
        const val LIVE_MIN_SECONDS = 3
    }
}
