package com.beltara.app.player

import androidx.test.core.app.ApplicationProvider
import com.beltara.app.BeltaraApp
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.time.TimeSource

/**
 * Runs the main looper in [stepMs] steps of Robolectric time until [cond] holds, for at most [timeoutMs] of real
 * time (kotlin.time, as System.nanoTime follows Robolectric's clock in instrumented packages).
 */
fun waitUntil(timeoutMs: Long = 60_000, stepMs: Long = 10, cond: () -> Boolean) {
    val start = TimeSource.Monotonic.markNow()
    while (!cond()) {
        check(start.elapsedNow().inWholeMilliseconds < timeoutMs) { "timed out" }
        ShadowLooper.idleMainLooper(stepMs, TimeUnit.MILLISECONDS)
        Thread.sleep(5)
    }
}

/** A local server the app's container points at; keeps "METHOD path body" of every request. */
class AppServer(private val respond: (String) -> MockResponse? = { null }) : ExternalResource() {
    val app: BeltaraApp = ApplicationProvider.getApplicationContext()
    val requests = CopyOnWriteArrayList<String>()
    private val server = MockWebServer()

    /** Bodies of the requests to [methodAndPath], e.g. "POST /api/v1/mind/sessions". */
    fun bodies(methodAndPath: String) = requests.filter { it.startsWith("$methodAndPath ") }.map { it.substringAfter("$methodAndPath ") }

    override fun before() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path!!
                requests += "${request.method} $path ${request.body.readUtf8()}"
                return respond(path) ?: MockResponse().setBody("{}")
            }
        }
        server.start()
        val url = server.url("/").toString()
        runBlocking { app.container.settings.setServerUrl(url) }
        // Without running the main looper, so a test can still prepare what services see when they start.
        val start = TimeSource.Monotonic.markNow()
        while (app.container.baseUrl != url.trimEnd('/')) check(start.elapsedNow().inWholeSeconds < 60).also { Thread.sleep(10) }
    }

    override fun after() = server.shutdown()
}
