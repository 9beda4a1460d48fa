/*
 * Drives SleepMonitorService with a synthetic microphone and checks what SleepMonitorStore keeps:
 * one snore segment, its loudness envelope, and a WAV file. It then checks that the ten-hour cap
 * makes the service stop itself and that destroying the service resets the shared state to Idle.
 * The fake AudioRecord source counts blocks in the captured variable block, so its timeline
 * assumes the service reads blocks one after another.
 */
package com.beltara.app.sleepmon

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.beltara.app.player.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class SleepMonitorServiceTest {
    @Test fun microphoneSoundBecomesASnoreSegmentAndTheTenHourCapEndsTheService() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Blocks of 64 ms as a microphone delivers them: 0.5 s of a faint 100 Hz hum, 1.5 s of it loud,
        // 1.5 s faint again, then ten hours pass (the cap runs on SystemClock, the segments on the wall clock).
        var block = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(buf: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                val i = block++
                if (i == 56) ShadowSystemClock.advanceBy(Duration.ofHours(10))
                // Sleeping 64 ms per block lets the wall clock advance as a real recording would,
                // which the segment times depend on.
                Thread.sleep(64)
                // From block 56 on, reads return no samples while the capped service winds down.
                if (i >= 56) return 0
                // Blocks 8 to 31 are loud: 24 blocks of 64 ms, about 1.5 s. Blocks 0 to 7 (0.5 s)
                // and 32 to 55 (1.5 s) stay at amplitude 8.
                val amp = if (i in 8..31) 8000 else 8
                // Using the sample index i*size+k keeps the sine phase continuous across blocks;
                // at 16 kHz, 100 Hz is one cycle per 160 samples.
                for (k in 0 until size) buf[offset + k] = (amp * sin(2 * Math.PI * 100 * (i * size + k) / 16000)).toInt().toShort()
                return size
            }
        })
        val service = Robolectric.buildService(SleepMonitorService::class.java).create().startCommand(0, 1)
        waitUntil { shadowOf(service.get()).isStoppedBySelf }

        val (session, dir) = SleepMonitorStore.latestCompleted(app)!!
        val seg = session.segments.single()
        assertEquals("疑似鼾声", seg.kind.label)
        // The 2–4 s range leaves margin around the roughly 1.5 s loud stretch.
        assertTrue(seg.durationMs in 2_000..4_000)
        val env = seg.env.split(",").map { it.toInt() }
        // The envelope is a comma-separated list held to 0..99, and the loud stretch must lift its
        // peak above 80.
        assertTrue(env.all { it in 0..99 } && env.max() > 80)
        val wav = SleepMonitorStore.segmentFile(dir, seg).readBytes()
        assertEquals("RIFF", String(wav, 0, 4))
        // A 44-byte WAV header stores the data length at offset 40, little-endian, so that field
        // must equal everything after the header.
        assertEquals(wav.size - 44, java.nio.ByteBuffer.wrap(wav, 40, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).int)
        service.destroy()
        assertEquals(SleepMonitorState.Idle, SleepMonitorService.state.value)
    }
}
