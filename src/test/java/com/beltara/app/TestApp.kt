package com.beltara.app

import androidx.core.content.FileProvider
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import com.beltara.app.data.local.dataStore
import com.beltara.app.di.AppContainer
import com.beltara.stub.StubServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLEncoder
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowLooper

/** Test support: the app under Robolectric, pointed at one stand-in server (stubs/) for the whole JVM. */
object TestApp {
    val server: StubServer by lazy { StubServer().start() }

    /**
     * The running app's container, its server_url setting pointed at [url], the stand-in by default (as a user sets it). The settings
     * DataStore outlives a test in the JVM (its delegate keeps it), so it is emptied first: no token, a new device.
     */
    fun container(url: String = server.baseUrl): AppContainer {
        val app = ApplicationProvider.getApplicationContext<BeltaraApp>()
        val c = app.container
        runBlocking { app.dataStore.edit { it.clear(); it[stringPreferencesKey("server_url")] = url } }
        c.updateAuthToken(null)
        // FileProvider keeps each authority's roots (the first test's cache dir) for the whole JVM too.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        val until = System.nanoTime() + 5_000_000_000
        while (c.baseUrl != url && System.nanoTime() < until) { ShadowLooper.idleMainLooper(); Thread.sleep(10) }
        check(c.baseUrl == url) { "server_url not applied" }
        return c
    }

    /** Guest login through the app's own repository; returns the container. */
    fun signedIn(): AppContainer = container().also { c ->
        runBlocking { c.authRepo.guestLogin().getOrThrow() }
    }

    /** A relay to the stand-in that holds each request whose query holds [word] for [ms]: a reply that comes late. Returns its URL. */
    fun lateRelay(word: String, ms: Long): String {
        val relay = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        relay.executor = Executors.newCachedThreadPool()
        relay.createContext("/") { ex ->
            if (ex.requestURI.rawQuery.orEmpty().contains(URLEncoder.encode(word, "UTF-8"))) Thread.sleep(ms)
            val conn = URI(server.baseUrl + ex.requestURI.rawPath + (ex.requestURI.rawQuery?.let { "?$it" } ?: "")).toURL()
                .openConnection() as HttpURLConnection
            ex.requestHeaders["Authorization"]?.forEach { conn.setRequestProperty("Authorization", it) }
            val body = (if (conn.responseCode < 400) conn.inputStream else conn.errorStream).readBytes()
            ex.sendResponseHeaders(conn.responseCode, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        relay.start()
        return "http://127.0.0.1:${relay.address.port}"
    }
}
