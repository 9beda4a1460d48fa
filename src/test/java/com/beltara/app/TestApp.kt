package com.beltara.app

import androidx.test.core.app.ApplicationProvider
import com.beltara.app.di.AppContainer
import com.beltara.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowLooper

/** Test support: the app under Robolectric, pointed at one stand-in server (stubs/) for the whole JVM. */
object TestApp {
    val server: StubServer by lazy { StubServer().start() }

    /** The running app's container, its server_url setting pointed at the stand-in (as a user sets it). */
    fun container(): AppContainer {
        val c = ApplicationProvider.getApplicationContext<BeltaraApp>().container
        runBlocking { c.settings.setServerUrl(server.baseUrl) }
        val until = System.nanoTime() + 5_000_000_000
        while (c.baseUrl != server.baseUrl && System.nanoTime() < until) { ShadowLooper.idleMainLooper(); Thread.sleep(10) }
        check(c.baseUrl == server.baseUrl) { "server_url not applied" }
        return c
    }

    /** Guest login through the app's own repository; returns the container. */
    fun signedIn(): AppContainer = container().also { c ->
        runBlocking { c.authRepo.guestLogin().getOrThrow() }
    }
}
