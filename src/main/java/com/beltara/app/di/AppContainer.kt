/*
 * Builds and holds the app's shared objects: settings, one IO coroutine scope, an OkHttp client
 * that adds a bearer token, the Retrofit ApiService, and the engines and repositories, each of
 * which receives the container itself. On construction it launches three collectors. The first
 * rebuilds the API when the server URL changes and refreshes the token. The second starts or stops
 * the mixer foreground service. The third pushes widget updates. rebuildApi replaces baseUrl and
 * api together, so an ApiService reference held earlier keeps pointing at the old address.
 */
package com.beltara.app.di

import android.content.Context
import com.beltara.app.data.local.SettingsStore
import com.beltara.app.data.remote.ApiService
import com.beltara.app.data.repo.AiRepository
import com.beltara.app.data.repo.AppUpdateRepository
import com.beltara.app.data.repo.AuthRepository
import com.beltara.app.data.repo.FeedbackRepository
import com.beltara.app.data.repo.LibraryRepository
import com.beltara.app.data.repo.WallRepository
import com.beltara.app.offline.OfflineManager
import com.beltara.app.player.FocusEngine
import com.beltara.app.player.MixerEngine
import com.beltara.app.player.MixerService
import com.beltara.app.player.NapEngine
import com.beltara.app.player.PlayerConnection
import com.beltara.app.player.RoutineEngine
import com.beltara.app.widget.SoundWidgetProvider
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import java.util.concurrent.TimeUnit

/**
 * 极简依赖注入容器。
 * api / baseUrl 可变：服务器地址变化后重建。
 */
class AppContainer(context: Context) {

    val appContext: Context = context.applicationContext

    val settings = SettingsStore(context)

    /** 应用级协程作用域：驱动混音 ⇄ 前台服务、小组件推送等常驻联动。 */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * The interceptor reads this on every request, so a new token applies to the next call without
     * rebuilding the client.
     */
    @Volatile private var authToken: String? = null

    /**
     * Created on first use, which is the buildApi call that initializes api below; every later
     * rebuilt ApiService shares this same client.
     */
    val okHttp: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor { chain ->
                val req = chain.request().newBuilder()
                authToken?.let { req.header("Authorization", "Bearer $it") }
                chain.proceed(req.build())
            }
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(180, TimeUnit.SECONDS)
            .build()
    }

    @Volatile var baseUrl: String = SettingsStore.DEFAULT_SERVER_URL
        private set

    /**
     * Starts on the default URL; the first settings emission in init may replace it.
     */
    @Volatile var api: ApiService = buildApi(baseUrl)
        private set

    // ---- 各层 ----
    val offlineManager = OfflineManager(this)
    /**
     * These run before the init block because property initializers and init execute in textual
     * order, so the collectors below see mixerEngine and playerConnection already set.
     */
    val playerConnection = PlayerConnection(context.applicationContext, this)
    val mixerEngine = MixerEngine(this)
    val focusEngine = FocusEngine(this)
    val routineEngine = RoutineEngine(this)
    val napEngine = NapEngine(this)
    val authRepo = AuthRepository(this)
    val libraryRepo = LibraryRepository(this)
    val aiRepo = AiRepository(this)
    val updateRepo = AppUpdateRepository(this)
    val feedbackRepo = FeedbackRepository(this)
    val wallRepo = WallRepository(this)

    init {
        // 地址/令牌变化 → 重建 API + 令牌；混音起停 → 前台服务；状态变化 → 桌面小组件。
        scope.launch {
            combine(settings.serverUrl, settings.token) { url, token -> (url ?: SettingsStore.DEFAULT_SERVER_URL) to token }
                .collect { (url, token) ->
                    if (url.trimEnd('/') != baseUrl) rebuildApi(url)
                    authToken = token
                }
        }
        scope.launch {
            // Playing with a non-empty mix starts the service, and an empty mix stops it. Paused
            // with sounds still selected matches neither branch, so the service is left as it is.
            combine(mixerEngine.active, mixerEngine.isPlaying) { a, p -> a to p }
                .collect { (active, playing) ->
                    if (playing && active.isNotEmpty()) MixerService.start(appContext)
                    else if (active.isEmpty()) MixerService.stop(appContext)
                }
        }
        // Reduced to play flag, title and mixing, so distinctUntilChanged suppresses widget pushes
        // for other player state changes.
        scope.launch {
            combine(
                playerConnection.state,
                mixerEngine.isPlaying,
            ) { track, mixing -> Triple(track.isPlaying, track.currentTrack?.title ?: "", mixing) }
                .distinctUntilChanged()
                .collect { SoundWidgetProvider.pushUpdate(appContext) }
        }
    }

    private fun buildApi(base: String): ApiService {
        // Retrofit 要求 baseUrl 以 / 结尾。
        val b = if (base.endsWith("/")) base else "$base/"
        return Retrofit.Builder()
            .baseUrl(b)
            .client(okHttp)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(ApiService::class.java)
    }

    /** 相对路径资源 → 绝对 URL（兼容服务端返回绝对或相对 URL）。 */
    fun absoluteUrl(relative: String): String =
        when {
            relative.startsWith("http://") || relative.startsWith("https://") -> relative
            else -> baseUrl.trimEnd('/') + relative
        }

    fun rebuildApi(newUrl: String) {
        baseUrl = newUrl.trim().trimEnd('/')
        api = buildApi(baseUrl)
    }

    /**
     * The settings collector in init overwrites this with settings.token whenever either setting
     * emits again.
     */
    fun updateAuthToken(token: String?) {
        authToken = token
    }
}
