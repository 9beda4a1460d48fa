package com.beltara.app.sleepmon

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.log10

/**
 * 16kHz 单声道 16-bit PCM 的 WAV 写入器。
 * 顺带为每块记一个音量值（0–99），给报告画片段的缩略包络。
 */
class WavWriter(private val file: File) {
    private val out = RandomAccessFile(file, "rw").apply {
        setLength(0)
        // The header is written again with the real sizes in close().
        write(ByteArray(HEADER_SIZE))
    }
    private var dataBytes = 0L
    private val levels = mutableListOf<Int>()

    fun write(buf: ShortArray, count: Int) {
        val bytes = ByteArray(count * 2)
        var peak = 0
        for (i in 0 until count) {
            val s = buf[i].toInt()
            bytes[2 * i] = s.toByte()
            bytes[2 * i + 1] = (s shr 8).toByte()
            peak = maxOf(peak, abs(s))
        }
        out.write(bytes)
        dataBytes += bytes.size
        // Peak dBFS mapped from -90..0 to 0..99: -45 dB gives 49.
        val db = if (peak > 0) 20 * log10(peak / 32768.0) else -90.0
        levels += ((db + 90) * 99 / 90).toInt().coerceIn(0, 99)
    }

    fun close() {
        out.seek(0)
        out.write(header())
        out.close()
    }

    /** At most [ENVELOPE_BARS] values, each the loudest block of its slice; still readable after close(). */
    fun getEnvelope(): List<Int> {
        val n = minOf(ENVELOPE_BARS, levels.size)
        return List(n) { i -> levels.subList(i * levels.size / n, (i + 1) * levels.size / n).max() }
    }

    fun getFileName(): String = file.name

    private fun header(): ByteArray = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray()); putInt((36 + dataBytes).toInt()); put("WAVE".toByteArray())
        put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(1)  // PCM, mono
        putInt(SAMPLE_RATE); putInt(SAMPLE_RATE * 2); putShort(2); putShort(16)
        put("data".toByteArray()); putInt(dataBytes.toInt())
    }.array()

    private companion object {
        const val HEADER_SIZE = 44
        const val SAMPLE_RATE = 16000
        const val ENVELOPE_BARS = 32
    }
}
