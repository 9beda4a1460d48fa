package com.beltara.app.offline

import android.net.Uri
import com.beltara.app.data.remote.TrackDto
import com.beltara.app.di.AppContainer
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.Request

/**
 * Offline-download manager.
 *
 *  • straight HTTP download of the track's audio file
 *  • a mutex-serialized download queue with progress streaming
 *  • persistent index — metadata written to index.json, files as <id>.<ext>
 *  • hardened download — .part temp file, non-2xx and empty-file rejection
 *  • single source of truth: a [StateFlow]<List<OfflineItem>>
 */
class OfflineManager(private val container: AppContainer) {

    private val dir: File = File(container.appContext.filesDir, "offline")
    private val json = Json { ignoreUnknownKeys = true }
    private val mutex = Mutex()

    // Single source of truth
    private val _items = MutableStateFlow<List<OfflineItem>>(emptyList())
    val items: StateFlow<List<OfflineItem>> = _items.asStateFlow()

    // trackId → progress (0..1)
    private val _progress = MutableStateFlow<Map<Long, Float>>(emptyMap())
    val progress: StateFlow<Map<Long, Float>> = _progress.asStateFlow()

    // The download queue and the tracks queued or downloading
    private val _active = MutableStateFlow<List<TrackDto>>(emptyList())
    val active: StateFlow<List<TrackDto>> = _active.asStateFlow()
    private val queue = ArrayDeque<TrackDto>()
    private var draining = false

    private val indexFile get() = File(dir, "index.json")

    init {
        // Loads asynchronously, so items is empty until the index has been read.
        container.scope.launch { loadIndex() }
    }

    val totalSizeBytes: Long get() = _items.value.sumOf { it.sizeBytes }
    val downloadedIds: Set<Long> get() = _items.value.map { it.track.id }.toSet()

    fun isDownloaded(trackId: Long): Boolean = _items.value.any { it.track.id == trackId }

    fun progressOf(trackId: Long): Float = _progress.value[trackId] ?: 0f

    fun isDownloading(trackId: Long): Boolean = _progress.value.containsKey(trackId)

    fun localUriFor(trackId: Long): Uri? {
        val item = _items.value.find { it.track.id == trackId } ?: return null
        val file = File(dir, item.fileName)
        return if (file.exists()) Uri.fromFile(file) else null
    }

    // ---- Queue -------------------------------------------------------------

    /** Enqueue a track for download (idempotent). */
    fun enqueue(track: TrackDto) {
        if (track.audioUrl.isBlank()) return
        if (isDownloaded(track.id) || isDownloading(track.id)) return
        container.scope.launch {
            mutex.withLock {
                // Re-checked under the mutex, since two enqueue calls can pass the earlier checks
                // together. The active list holds the queued tracks and the one downloading.
                if (_active.value.none { it.id == track.id }) {
                    queue.addLast(track)
                    _active.value = (_active.value + track).distinctBy { it.id }
                }
            }
            drain()
        }
    }

    fun enqueueAll(tracks: List<TrackDto>) = tracks.forEach { enqueue(it) }

    /** Serial download loop — one track at a time. */
    private suspend fun drain() {
        mutex.withLock {
            // Only one drain loop runs at a time. Later callers return at once, and the running
            // loop still picks up their tracks because it re-reads the queue each pass.
            if (draining) return
            draining = true
        }
        try {
            while (true) {
                // The queue is only touched while holding the mutex, so enqueue and drain never
                // see it half-updated.
                val next = mutex.withLock {
                    if (queue.isEmpty()) null else queue.removeFirst()
                } ?: break
                runCatching { download(next) }
                    .onFailure {
                        // failed: clear its progress and continue
                        _progress.value = _progress.value - next.id
                    }
                // Runs after both success and failure, so the track always leaves the active list.
                mutex.withLock { _active.value = _active.value.filterNot { it.id == next.id } }
                _progress.value = _progress.value - next.id
            }
        } finally {
            // Reset in finally so a loop ended by an exception or cancellation doesn't block every
            // later drain.
            mutex.withLock { draining = false }
        }
    }

    private suspend fun download(track: TrackDto) = withContext(Dispatchers.IO) {
        if (!dir.exists()) dir.mkdirs()
        val url = container.absoluteUrl(track.audioUrl)
        // Takes the text after the last '.' of the file name (the last path part, query dropped),
        // capped at 8 chars: "x/song.flac?t=1" gives "flac"; a file name with no '.' gives "mp3".
        val ext = track.audioUrl.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "mp3").take(8)
        // Writes go to a .part file, so <id>.<ext> only appears once the body has been fully read.
        val temp = File(dir, "${track.id}.part")

        val request = Request.Builder().url(url).build()
        container.okHttp.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("下载失败 HTTP ${response.code}")
            }
            val body = response.body ?: throw IOException("下载失败：空响应")
            val total = body.contentLength()
            var read = 0L
            var lastUpdate = 0L
            FileOutputStream(temp).use { out ->
                val input = body.byteStream()
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n == -1) break
                    out.write(buf, 0, n)
                    read += n
                    val now = System.currentTimeMillis()
                    // Progress is published at most once per 200 ms. If the length is unknown
                    // (-1), no progress is published.
                    if (total > 0 && now - lastUpdate > 200) {
                        _progress.value = _progress.value + (track.id to
                            (read.toFloat() / total.toFloat()).coerceIn(0f, 1f))
                        lastUpdate = now
                    }
                }
            }
        }
        // Reject an empty file (HTTP 200 but a 0-byte body)
        if (temp.length() == 0L) {
            temp.delete()
            throw IOException("下载失败：空文件")
        }

        val dest = File(dir, "${track.id}.$ext")
        // renameTo can fail, so fall back to copying and then removing the temp file.
        if (!temp.renameTo(dest)) {
            temp.copyTo(dest, overwrite = true)
            temp.delete()
        }

        mutex.withLock {
            // Replaces any earlier entry for this track, keeping the list newest first.
            _items.value = (_items.value.filter { it.track.id != track.id } +
                OfflineItem(track, dest.name, dest.length(), System.currentTimeMillis()))
                .sortedByDescending { it.downloadedAt }
            saveIndexLocked()
        }
        _progress.value = _progress.value - track.id
    }

    // ---- Deletion ----------------------------------------------------------

    suspend fun remove(trackId: Long) = mutex.withLock {
        val item = _items.value.find { it.track.id == trackId } ?: return@withLock
        File(dir, item.fileName).delete()
        _items.value = _items.value.filterNot { it.track.id == trackId }
        saveIndexLocked()
    }

    suspend fun clearAll() = mutex.withLock {
        dir.listFiles()?.forEach { it.delete() }
        _items.value = emptyList()
    }

    // ---- Persistence -------------------------------------------------------

    private suspend fun loadIndex() {
        withContext(Dispatchers.IO) {
            val loaded = runCatching {
                if (!indexFile.exists()) {
                    emptyList()
                } else {
                    val list = json.decodeFromString<List<OfflineItem>>(indexFile.readText())
                    // Only keep items whose file still exists
                    list.filter { File(dir, it.fileName).exists() }
                }
            }.getOrDefault(emptyList())
            // A download that finished first is newer than the index and stays; the index it saved
            // lacked the loaded items, so only then is the merged list saved again.
            mutex.withLock {
                val done = _items.value
                _items.value = (done + loaded).distinctBy { it.track.id }
                if (done.isNotEmpty()) saveIndexLocked()
            }
        }
    }

    /** Must be called while holding the mutex. */
    private fun saveIndexLocked() {
        if (!dir.exists()) dir.mkdirs()
        // Write errors are ignored, and the in-memory list stays as set.
        runCatching { indexFile.writeText(json.encodeToString(_items.value)) }
    }
}
