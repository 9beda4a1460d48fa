// Stand-in for the app's server, for local runs and tests: plain audio synthesis (noise, drops,
// chirps, tones) into small mono 16-bit WAV files, and WAV header reading for uploads.
package com.beltara.stub

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

internal object Audio {
    private val PENTA = doubleArrayOf(1.0, 9.0 / 8, 5.0 / 4, 3.0 / 2, 5.0 / 3, 2.0)

    /** Renders [spec] ("kind[:freq[:extra]]") for [sec] seconds at [rate] Hz as WAV bytes. */
    fun wav(spec: String, sec: Double, rate: Int, seed: Long, background: String? = null): ByteArray {
        val pcm = render(spec, sec, rate, seed)
        if (background != null) render(background, sec, rate, seed + 7).forEachIndexed { i, v -> pcm[i] += v * 0.35 }
        return encode(pcm, rate)
    }

    fun render(spec: String, sec: Double, rate: Int, seed: Long): DoubleArray {
        val parts = spec.split(':')
        val kind = parts[0]
        val f = parts.getOrNull(1)?.toDoubleOrNull() ?: 220.0
        val x = parts.getOrNull(2)?.toDoubleOrNull() ?: 4.0
        val n = max(1, (sec * rate).toInt())
        val out = DoubleArray(n)
        val r = Random(seed)
        var b0 = 0.0; var b1 = 0.0; var b2 = 0.0; var br = 0.0; var lp = 0.0; var env = 0.0
        for (i in 0 until n) {
            val t = i.toDouble() / rate
            val w = r.nextDouble() * 2 - 1
            b0 = 0.99765 * b0 + w * 0.0990460; b1 = 0.96300 * b1 + w * 0.2965164; b2 = 0.57000 * b2 + w * 1.0526913
            val pink = (b0 + b1 + b2 + w * 0.1848) * 0.11
            br = (br + 0.02 * w) / 1.02
            val brown = br * 3.5
            out[i] = when (kind) {
                "white" -> w * 0.35
                "pink" -> pink
                "brown" -> brown
                "rain", "stream" -> pink * (if (kind == "rain") 0.6 else 0.3)
                "waves" -> brown * (0.3 + 0.7 * sq(sin(PI * t / 7)))
                "wind" -> { lp += (w - lp) * (0.02 + 0.06 * sq(sin(PI * t / 6))); lp * 3 }
                "fire" -> brown * 0.6
                "thunder" -> { if (r.nextDouble() < 0.4 / rate) env = 1.0; env *= 1 - 1.5 / rate; brown * (0.4 + 1.6 * env) }
                "train" -> brown * 0.7 + (if ((t % 1.2) < 0.04 || ((t + 0.3) % 1.2) < 0.04) w * 0.6 else 0.0)
                "hum" -> 0.25 * sin(2 * PI * f * t) + 0.1 * sin(4 * PI * f * t) + pink * 0.3
                "purr" -> brown * (0.5 + 0.5 * sin(2 * PI * 25 * t)) * (0.6 + 0.4 * sin(2 * PI * t / 2.5))
                "drone" -> (0.3 * sin(2 * PI * f * t) + 0.15 * sin(2 * PI * (f * 2 + 0.7) * t) + 0.08 * sin(2 * PI * f * 3 * t)) *
                    (0.7 + 0.3 * sin(2 * PI * t / 8))
                "beat" -> 0.25 * (sin(2 * PI * f * t) + sin(2 * PI * (f + x) * t))
                "murmur" -> { env += ((if (sin(2 * PI * 3.3 * t + sin(t)) > 0.2) 1.0 else 0.0) - env) * 0.01; pink * 1.6 * env }
                else -> 0.0
            }
        }
        // Event layers: short decaying pings.
        fun events(perSec: Double, block: (Double) -> Unit) {
            var t = r.nextDouble() / perSec
            while (t < sec) { block(t); t += r.nextDouble() * 2 / perSec }
        }
        when (kind) {
            "rain" -> events(30.0) { ping(out, rate, it, 2000 + r.nextDouble() * 1500, 0.02, 0.25 * r.nextDouble()) }
            "stream" -> events(12.0) { ping(out, rate, it, 600 + r.nextDouble() * 900, 0.06, 0.3, 1.4) }
            "drops" -> events(1.0) { ping(out, rate, it, 800 + r.nextDouble() * 800, 0.15, 0.6, 1.2) }
            "fire" -> events(8.0) { ping(out, rate, it, 1500 + r.nextDouble() * 1500, 0.006, r.nextDouble()) }
            "birds" -> events(0.6) { t0 -> repeat(2 + r.nextInt(3)) { k -> ping(out, rate, t0 + k * 0.16, 2000.0 + r.nextDouble() * 400, 0.12, 0.35, 1.5) } }
            "crickets" -> events(2.0) { t0 -> repeat(3) { k -> ping(out, rate, t0 + k * 0.05, 3000.0, 0.03, 0.25) } }
            "clock" -> { var t = 0.0; var k = 0; while (t < sec) { ping(out, rate, t, if (k++ % 2 == 0) 1200.0 else 1000.0, 0.03, 0.5); t += 1.0 } }
            "bells" -> events(1.2) { ping(out, rate, it, f * PENTA[r.nextInt(PENTA.size)], 1.4, 0.35) }
        }
        val peak = out.maxOf { abs(it) }.coerceAtLeast(1e-9)
        val fade = min(n / 2, rate / 50)
        for (i in 0 until n) {
            val g = min(1.0, min(i, n - 1 - i).toDouble() / max(1, fade))
            out[i] = out[i] / peak * 0.8 * g
        }
        return out
    }

    private fun sq(v: Double) = v * v

    /** Adds a decaying sine at [at] seconds; [sweep] multiplies the pitch over its length. */
    private fun ping(out: DoubleArray, rate: Int, at: Double, freq: Double, dur: Double, amp: Double, sweep: Double = 1.0) {
        val start = (at * rate).toInt()
        val len = max(1, (dur * rate).toInt())
        var phase = 0.0
        for (k in 0 until len) {
            val i = start + k
            if (i >= out.size) break
            val f = min(freq * (1 + (sweep - 1) * k / len), rate * 0.45)
            phase += 2 * PI * f / rate
            out[i] += amp * exp(-5.0 * k / len) * (sin(phase) + 0.3 * sin(2 * phase))
        }
    }

    fun encode(pcm: DoubleArray, rate: Int): ByteArray {
        val data = ByteBuffer.allocate(pcm.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        pcm.forEach { data.putShort((it.coerceIn(-1.0, 1.0) * 32767).toInt().toShort()) }
        val h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        h.put("RIFF".toByteArray()).putInt(36 + pcm.size * 2).put("WAVE".toByteArray())
        h.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        h.put("data".toByteArray()).putInt(pcm.size * 2)
        return ByteArrayOutputStream().apply { write(h.array()); write(data.array()) }.toByteArray()
    }

    /** Length in whole seconds of a RIFF/WAVE file, or 0 when it is not one. */
    fun wavSeconds(b: ByteArray): Int {
        if (b.size < 12 || String(b, 0, 4) != "RIFF" || String(b, 8, 4) != "WAVE") return 0
        val bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
        var pos = 12; var byteRate = 0
        while (pos + 8 <= b.size) {
            val id = String(b, pos, 4); val size = bb.getInt(pos + 4)
            if (id == "fmt " && pos + 16 <= b.size) byteRate = bb.getInt(pos + 16)
            if (id == "data" && byteRate > 0) {
                val len = if (size <= 0 || size > b.size - pos - 8) b.size - pos - 8 else size
                return ((len.toLong() + byteRate / 2) / byteRate).toInt()
            }
            if (size < 0) return 0
            pos += 8 + size + (size and 1)
        }
        return 0
    }
}
