/*
 * Keeps sleep sessions as one directory per session under the app's files, each named by its
 * creation time in milliseconds and holding a session.json. sessionDirs sorts those names as
 * strings, and that order drives latestCompleted's newest-first scan. Reads and writes swallow
 * failures, so a missing or unparsable file reads as null.
 */
package com.beltara.app.sleepmon

import android.content.Context
import java.io.File
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/** On-disk layout:
 *    filesDir/sleepmon/sess-<timestamp>/session.json   (session index) */
object SleepMonitorStore {
    /**
     * Extra keys in session.json are ignored rather than making the read fail and return null.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private val sessionSerializer: KSerializer<SleepSession> = SleepSession.serializer()

    private fun root(context: Context): File =
        File(context.filesDir, "sleepmon").apply { mkdirs() }

    fun newSessionDir(context: Context): File =
        File(root(context), "sess-${System.currentTimeMillis()}").apply { mkdirs() }

    fun sessionDirs(context: Context): List<File> =
        root(context).listFiles { f -> f.isDirectory }?.sortedBy { it.name } ?: emptyList()

    fun readSession(dir: File): SleepSession? =
        runCatching { json.decodeFromString<SleepSession>(File(dir, "session.json").readText()) }.getOrNull()

    fun save(dir: File, session: SleepSession) {
        // Write errors are dropped, so callers cannot tell whether the save happened.
        runCatching { File(dir, "session.json").writeText(json.encodeToString(sessionSerializer, session)) }
    }

    /** The most recent completed session. */
    fun latestCompleted(context: Context): Pair<SleepSession, File>? =
        sessionDirs(context).asReversed()
            .mapNotNull { dir -> readSession(dir)?.let { it to dir } }
            .firstOrNull { it.first.endedAt > 0 }

    /** Delete sessions started more than 7 days ago, judged by the timestamp in the directory name. */
    fun prune(context: Context) {
        val cutoff = System.currentTimeMillis() - KEEP_MS
        sessionDirs(context).forEach { dir ->
            val start = dir.name.removePrefix("sess-").toLongOrNull() ?: return@forEach
            if (start < cutoff) dir.deleteRecursively()
        }
    }

    fun segmentFile(dir: File, seg: SleepSegment): File = File(dir, seg.file)

    /**
     * 7 days is 604,800,000 ms.
     */
    private const val KEEP_MS = 7L * 24 * 3600 * 1000
}

/** Rough sound classification from zero-crossing rate and peak level. */
fun classify(zcr: Float, peakDb: Float): SleepSoundKind {
    // With zcr 0.05, a peak of -30 dB gives SNORE, but a peak of -40 dB falls through to TALK.
    if (zcr < 0.09f && peakDb > -36.0f) return SleepSoundKind.SNORE
    if (zcr < 0.22f) return SleepSoundKind.TALK
    return SleepSoundKind.NOISE
}
