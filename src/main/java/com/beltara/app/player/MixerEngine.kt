/*
 * Plays several looping ambient sounds at once, one MediaPlayer per active key, and pauses the
 * main player whenever a layer is added or playback resumes. setSounds must run first, since add
 * ignores any key without a URL. The active map of key to volume and the playing flag are
 * StateFlows, and together they decide whether a prepared player starts. A coroutine sleep timer
 * publishes the remaining time each second, then calls stopAll.
 */
package com.beltara.app.player

import android.media.AudioAttributes
import android.media.MediaPlayer
import com.beltara.app.data.remote.MixerSoundDto
import com.beltara.app.di.AppContainer
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 冥想混音台 — 多白噪音/环境音叠加播放（各层独立 MediaPlayer + loop）。
 * 混音运行时会主动暂停主播放器。
 */
class MixerEngine(private val container: AppContainer) {

    companion object {
        /**
         * add refuses a new key once the active map holds this many, but an already active key
         * still passes.
         */
        const val MAX_LAYERS = 6
    }

    // 音效 key → 音频绝对 URL / 名称
    private val urls = mutableMapOf<String, String>()
    /**
     * setSounds never clears this map, so names from earlier lists stay resolvable in soundNames.
     */
    private val names = mutableMapOf<String, String>()

    // 活跃层：key → volume(0~1)
    private val _active = MutableStateFlow<Map<String, Float>>(emptyMap())
    val active: StateFlow<Map<String, Float>> = _active.asStateFlow()

    private val _playing = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _playing.asStateFlow()

    // key → 对应的 MediaPlayer
    private val players = mutableMapOf<String, MediaPlayer>()
    /**
     * resumeAll starts only these keys, because start is not valid on a MediaPlayer before it is
     * prepared.
     */
    private val prepared = mutableSetOf<String>()   // 已 onPrepared 的 key

    // 睡眠定时（毫秒剩余；<0 = 未设置）
    private var sleepJob: Job? = null
    private val _sleepRemainingMs = MutableStateFlow(-1L)
    val sleepRemainingMs: StateFlow<Long> = _sleepRemainingMs.asStateFlow()

    /** 由接口加载到的音效列表刷新 key → URL 映射 */
    fun setSounds(sounds: List<MixerSoundDto>) {
        urls.clear()
        sounds.forEach {
            urls[it.key] = container.absoluteUrl(it.audioUrl)
            names[it.key] = it.name
        }
        // 活跃层中已无对应音效的移除
        val stale = _active.value.keys.filter { it !in urls }
        if (stale.isNotEmpty()) {
            val m = _active.value.toMutableMap()
            stale.forEach { m.remove(it); releasePlayer(it) }
            _active.value = m
        }
    }

    /**
     * Keys with no known name are skipped, so two named keys give "A + B".
     */
    fun soundNames(keys: List<String>): String =
        keys.mapNotNull { names[it] }.joinToString(" + ")

    fun toggle(key: String) {
        if (key in _active.value) remove(key) else add(key)
    }

    fun add(key: String, volume: Float = 0.8f) {
        // An unknown key returns before any state changes, so the main player keeps playing.
        val url = urls[key] ?: return
        if (!_active.value.containsKey(key)) {
            if (_active.value.size >= MAX_LAYERS) return
            _active.value = _active.value.toMutableMap().apply { put(key, volume) }
        }
        // For a key that is already active, the passed volume is not written to the map.
        if (!players.containsKey(key)) startPlayer(key, url, volume)
        resumeIfIdle()
        // 进入混音：暂停主播放器
        container.playerConnection.pause()
    }

    fun remove(key: String) {
        _active.value = _active.value.toMutableMap().apply { remove(key) }
        releasePlayer(key)
        if (_active.value.isEmpty()) {
            _playing.value = false
            stopSleepTimerInternal()
        }
    }

    fun setVolume(key: String, volume: Float) {
        val v = volume.coerceIn(0f, 1f)
        if (key in _active.value) {
            _active.value = _active.value.toMutableMap().apply { put(key, v) }
        }
        players[key]?.setVolume(v, v)
    }

    /** 预设即层快照，整体替换当前混音 */
    fun loadPreset(items: Map<String, Float>) {
        // stopAll runs first, so a preset replaces the mix instead of merging, and add drops
        // unknown keys or any beyond MAX_LAYERS.
        stopAll()
        items.forEach { (k, v) -> add(k, v) }
    }

    fun pauseAll() {
        _playing.value = false
        players.values.forEach { runCatching { if (it.isPlaying) it.pause() } }
    }

    fun resumeAll() {
        if (_active.value.isEmpty()) return
        // 再次暂停主播放器
        container.playerConnection.pause()
        _playing.value = true
        players.forEach { (key, mp) ->
            if (key in _active.value && key in prepared) {
                runCatching { if (!mp.isPlaying) mp.start() }
            }
        }
    }

    fun stopAll() {
        stopSleepTimerInternal()
        // Keys are copied because releasePlayer removes entries from players during the loop.
        players.keys.toList().forEach { releasePlayer(it) }
        players.clear()
        prepared.clear()
        _active.value = emptyMap()
        _playing.value = false
    }

    /** minutes 分钟后自动停止所有音效 */
    fun setSleepTimer(minutes: Int) {
        stopSleepTimerInternal()
        // For example, 30 minutes puts endAt 1,800,000 ms ahead, and the loop publishes the
        // remaining time until it reaches zero or less.
        val endAt = System.currentTimeMillis() + minutes * 60_000L
        sleepJob = container.scope.launch {
            while (true) {
                val remaining = endAt - System.currentTimeMillis()
                if (remaining <= 0) break
                _sleepRemainingMs.value = remaining
                delay(1_000)
            }
            stopAll()
        }
    }

    fun cancelSleepTimer() {
        stopSleepTimerInternal()
        _sleepRemainingMs.value = -1L
    }

    private fun stopSleepTimerInternal() {
        sleepJob?.cancel()
        sleepJob = null
        _sleepRemainingMs.value = -1L
    }

    // ---- 内部 ----
    private fun startPlayer(key: String, url: String, volume: Float) {
        val mp = MediaPlayer()
        try {
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            mp.setDataSource(url)
            mp.isLooping = true
            mp.setVolume(volume, volume)
            // Marks the key prepared and starts it only if it is still active and the mixer is
            // playing, otherwise resumeAll starts it.
            mp.setOnPreparedListener {
                prepared += key
                // 仍在活跃集合且当前处于播放状态则直接播出
                if (key in _active.value && _playing.value) {
                    runCatching { it.start() }
                }
            }
            // Returning true marks the error handled, and the key stays in the active map with no
            // player until add creates one again.
            mp.setOnErrorListener { _, _, _ ->
                releasePlayer(key); true
            }
            mp.prepareAsync()
            // The player is stored only after setup succeeded, and on an exception it is released
            // without a map entry.
            players[key] = mp
        } catch (e: Exception) {
            mp.release()
        }
    }

    private fun releasePlayer(key: String) {
        players.remove(key)?.also {
            prepared.remove(key)
            runCatching { it.stop() }
            it.release()
        }
    }

    /**
     * Only the flag changes here, and new players begin sound in their onPrepared listener.
     */
    private fun resumeIfIdle() {
        if (!_playing.value && _active.value.isNotEmpty()) {
            _playing.value = true
        }
    }
}
