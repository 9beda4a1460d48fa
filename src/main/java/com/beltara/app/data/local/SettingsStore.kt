/*
 * Keeps the app's user settings, sign-in data, search history, wake alarm, nap timer and device id
 * in one Preferences DataStore. Each read is a Flow mapped from the store's shared data stream,
 * and it fills in a default when the key is absent without writing that default back. Writes go
 * through DataStore edit transactions, each given a prefs lambda or a prebuilt edit block. The
 * one-shot nap reads and the device id lookup take a single snapshot with first() instead of
 * observing.
 */
package com.beltara.app.data.local

import android.content.Context
import android.provider.Settings
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The delegate yields one DataStore per process for the file named "settings". Every flow and edit
 * in SettingsStore reads and writes this same instance.
 */
val Context.dataStore by preferencesDataStore(name = "settings")

class SettingsStore(private val context: Context) {
    // These key names are the persisted identifiers. Renaming a string orphans values already
    // saved under the old name.
    internal object Keys {
        val SERVER_URL = stringPreferencesKey("server_url")
        val TOKEN = stringPreferencesKey("token")
        val EMAIL = stringPreferencesKey("email")
        val NICKNAME = stringPreferencesKey("nickname")
        val AVATAR = stringPreferencesKey("avatar")
        val USER_ID = longPreferencesKey("user_id")
        val BIO = stringPreferencesKey("bio") // 个人简介
        val PROVIDER = stringPreferencesKey("login_provider") // 登录方式
        val DEVICE_ID = stringPreferencesKey("device_id")
        /**
         * The history is one string, so the whole list is rewritten on each change.
         */
        val SEARCH_HISTORY = stringPreferencesKey("search_history") // 搜索历史（\u0001 分隔）
        val REMINDER_ENABLED = booleanPreferencesKey("bedtime_reminder_enabled") // 睡前提醒
        val REMINDER_HOUR = intPreferencesKey("bedtime_reminder_hour")
        val REMINDER_MINUTE = intPreferencesKey("bedtime_reminder_minute")
        val LAST_CHECKIN_DATE = stringPreferencesKey("last_checkin_date") // 签到日
        // 智能闹钟（叫醒渐强）
        val WAKE_ENABLED = booleanPreferencesKey("wake_alarm_enabled")
        val WAKE_HOUR = intPreferencesKey("wake_alarm_hour")
        val WAKE_MINUTE = intPreferencesKey("wake_alarm_minute")
        /**
         * The value is expected to be one of the REPEAT_* constants in the companion object.
         */
        val WAKE_REPEAT = stringPreferencesKey("wake_alarm_repeat") // once/daily/workdays/weekends
        val WAKE_SOUND = stringPreferencesKey("wake_alarm_sound") // 铃声 key
        val WAKE_RAMP_SEC = intPreferencesKey("wake_alarm_ramp_sec") // 渐强时长（秒）
        // 手机摇晃暂停
        val SHAKE_ENABLED = booleanPreferencesKey("shake_to_pause_enabled")
        // 到底自动播放下一首
        val CONTINUOUS_PLAY = booleanPreferencesKey("continuous_play_enabled")
        // 播放循环模式
        val PLAYER_REPEAT_MODE = intPreferencesKey("player_repeat_mode")
        // 自定义流程（JSON）
        val CUSTOM_ROUTINE = stringPreferencesKey("custom_routine_json")
        // 小睡定时（endAt=0 表示无）
        val NAP_END_AT = longPreferencesKey("nap_end_at")
        /**
         * This is stored alongside NAP_END_AT and read back with it by napSessionMeta().
         */
        val NAP_TOTAL_SEC = intPreferencesKey("nap_total_sec")
        val NAP_LABEL = stringPreferencesKey("nap_label") // 小睡显示名
        val NAP_SOUND = stringPreferencesKey("nap_sound") // 小睡声音 key
    }

    // 重复模式常量
    companion object {
        const val REPEAT_ONCE = "once"
        const val REPEAT_DAILY = "daily"
        const val REPEAT_WORKDAYS = "workdays"
        const val REPEAT_WEEKENDS = "weekends"

        const val DEFAULT_SERVER_URL = "https://server.example"
        internal const val MAX_SEARCH_HISTORY = 10
        internal const val SEARCH_HISTORY_SEP = "\u0001"
    }

    // Every flow below emits whenever any key in the store changes, not only its own key.
    val serverUrl: Flow<String?> = context.dataStore.data.map { it[Keys.SERVER_URL] }
    val token: Flow<String?> = context.dataStore.data.map { it[Keys.TOKEN] }
    val email: Flow<String?> = context.dataStore.data.map { it[Keys.EMAIL] }
    val nickname: Flow<String?> = context.dataStore.data.map { it[Keys.NICKNAME] }
    // The avatar, user id and bio fall back to "" or 0L, unlike the nullable flows above, so
    // collectors never see null here.
    val avatar: Flow<String> = context.dataStore.data.map { it[Keys.AVATAR] ?: "" }
    val userId: Flow<Long> = context.dataStore.data.map { it[Keys.USER_ID] ?: 0L }
    val bio: Flow<String> = context.dataStore.data.map { it[Keys.BIO] ?: "" }
    val provider: Flow<String?> = ProviderFlow(context.dataStore.data)
    // A missing key yields "", which splits to [""] and filters to an empty list. For example,
    // "a", SEP, "b", SEP, " " gives ["a", "b"], because blank segments are dropped.
    val searchHistory: Flow<List<String>> = context.dataStore.data.map {
        (it[Keys.SEARCH_HISTORY] ?: "").split(SEARCH_HISTORY_SEP).filter { s -> s.isNotBlank() }
    }

    // 睡前提醒状态
    val reminderEnabled: Flow<Boolean> = ReminderEnabledFlow(context.dataStore.data)
    // When neither key is set this emits 22 to 30, that is 22:30. A missing hour or minute falls
    // back on its own.
    val reminderTime: Flow<Pair<Int, Int>> = context.dataStore.data.map {
        (it[Keys.REMINDER_HOUR] ?: 22) to (it[Keys.REMINDER_MINUTE] ?: 30)
    }

    // 最近一次签到日
    val lastCheckinDate: Flow<String?> = context.dataStore.data.map { it[Keys.LAST_CHECKIN_DATE] }

    suspend fun setLastCheckinDate(date: String) {
        context.dataStore.edit(setLastCheckinDateEdit(date))
    }

    // ---- 小睡定时 ----
    suspend fun setNapSession(endAt: Long, totalSec: Int, label: String, soundKey: String?) {
        context.dataStore.edit(setNapSessionEdit(endAt, totalSec, label, soundKey))
    }
    /** 小睡的 {endAt, totalSec}（endAt=0 表示无）。 */
    suspend fun napSessionMeta(): Pair<Long, Int> {
        // Takes one snapshot rather than collecting, so later changes are not seen by this call.
        val d = context.dataStore.data.first()
        // If nothing was saved, both defaults apply and the result is 0L to 0.
        return (d[Keys.NAP_END_AT] ?: 0L) to (d[Keys.NAP_TOTAL_SEC] ?: 0)
    }
    /** 小睡的显示名。 */
    suspend fun napLabel(): String = context.dataStore.data.first()[Keys.NAP_LABEL] ?: ""
    /** 小睡的声景 key（无声小睡为空）：小睡到点的唤醒界面据此播放。 */
    val napSound: Flow<String?> = context.dataStore.data.map { it[Keys.NAP_SOUND] }

    suspend fun setReminder(enabled: Boolean, hour: Int, minute: Int) {
        context.dataStore.edit(setReminderEdit(enabled, hour, minute))
    }

    // ---- 搜索历史 ----
    suspend fun addSearchHistory(keyword: String) {
        // Trimming first means "  rain " and "rain" are passed on as the same keyword.
        val k = keyword.trim()
        // Blank input returns before any write transaction is opened.
        if (k.isEmpty()) return
        context.dataStore.edit { it.addSearchHistory(k) }
    }
    suspend fun clearSearchHistory() {
        context.dataStore.edit { it.clearSearchHistory() }
    }

    suspend fun setServerUrl(url: String) {
        context.dataStore.edit(setServerUrlEdit(url))
    }

    // Only token, account and nickname are required. Callers that omit the rest get provider
    // "email", an empty avatar and bio, and userId 0L.
    suspend fun setAuth(token: String, account: String, nickname: String, provider: String = "email", avatar: String = "", userId: Long = 0L, bio: String = "") {
        context.dataStore.edit { it.setAuth(token, account, nickname, provider, avatar, userId, bio) }
    }

    suspend fun setProfile(nickname: String, avatar: String, bio: String) {
        context.dataStore.edit(setProfileEdit(nickname, avatar, bio))
    }

    suspend fun clearAuth() {
        context.dataStore.edit { it.clearAuth() }
    }

    // 智能闹钟（叫醒渐强）
    val wakeEnabled: Flow<Boolean> = context.dataStore.data.map { it[Keys.WAKE_ENABLED] ?: false }
    // With nothing stored, the alarm time defaults to 7 to 0, that is 07:00.
    val wakeTime: Flow<Pair<Int, Int>> = context.dataStore.data.map {
        (it[Keys.WAKE_HOUR] ?: 7) to (it[Keys.WAKE_MINUTE] ?: 0)
    }
    // An unset repeat mode reads as REPEAT_DAILY, even though REPEAT_ONCE also exists.
    val wakeRepeat: Flow<String> = context.dataStore.data.map { it[Keys.WAKE_REPEAT] ?: REPEAT_DAILY }
    val wakeSound: Flow<String> = context.dataStore.data.map { it[Keys.WAKE_SOUND] ?: "birds" }
    // The ramp defaults to 60 seconds when unset.
    val wakeRampSec: Flow<Int> = context.dataStore.data.map { it[Keys.WAKE_RAMP_SEC] ?: 60 }

    suspend fun setWakeEnabled(enabled: Boolean) {
        context.dataStore.edit(setWakeEnabledEdit(enabled))
    }
    suspend fun setWakeAlarm(enabled: Boolean, hour: Int, minute: Int, repeat: String, sound: String, rampSec: Int) {
        context.dataStore.edit(setWakeAlarmEdit(enabled, hour, minute, repeat, sound, rampSec))
    }

    // 手机摇晃暂停
    val shakeEnabled: Flow<Boolean> = context.dataStore.data.map { it[Keys.SHAKE_ENABLED] ?: false }
    suspend fun setShakeEnabled(enabled: Boolean) {
        context.dataStore.edit(setShakeEnabledEdit(enabled))
    }

    // 到底自动播放下一首
    val continuousPlay: Flow<Boolean> = context.dataStore.data.map { it[Keys.CONTINUOUS_PLAY] ?: true }
    suspend fun setContinuousPlay(enabled: Boolean) {
        context.dataStore.edit { it.setContinuousPlay(enabled) }
    }

    // 单曲循环 / 列表循环
    val repeatMode: Flow<Int> = context.dataStore.data.map { it[Keys.PLAYER_REPEAT_MODE] ?: 0 }
    suspend fun setRepeatMode(mode: Int) {
        context.dataStore.edit(setRepeatModeEdit(mode))
    }

    // 自定义流程（JSON）
    val customRoutineJson: Flow<String?> = context.dataStore.data.map { it[Keys.CUSTOM_ROUTINE] }
    suspend fun setCustomRoutineJson(json: String?) {
        context.dataStore.edit(setCustomRoutineJsonEdit(json))
    }

    // Reads the stored id once and returns it if it is non-blank. Otherwise it builds a candidate
    // from ANDROID_ID, or uses "uuid-" plus a random UUID when ANDROID_ID is null or shorter than
    // 8 characters. It then writes that candidate and reads the store again.
    suspend fun getOrCreateDeviceId(): String {
        // 先读一次当前值
        val current = DeviceIdFlow(context.dataStore.data).first()
        // A stored id is kept; only a missing one is generated and stored.
        if (!current.isNullOrBlank()) return current
        // 生成：Android ID（长度不足 8 时改用 UUID）
        @Suppress("HardwareIds")
        val androidId = Settings.Secure.getString(
            context.contentResolver, Settings.Secure.ANDROID_ID
        )?.takeIf { it.length >= 8 } ?: "uuid-${UUID.randomUUID()}"
        // The edit suspends until the change is persisted, so the read that follows sees the
        // updated store.
        context.dataStore.edit { it.applyDefaultDeviceId(androidId) }
        // Returns the value as stored after the edit.
        return RequiredDeviceIdFlow(context.dataStore.data).first()
    }
}
