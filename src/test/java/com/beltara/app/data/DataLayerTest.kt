package com.beltara.app.data

import androidx.test.core.app.ApplicationProvider
import com.beltara.app.BeltaraApp
import com.beltara.app.data.remote.TrackDto
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The repositories as the app calls them, against a local server set as server_url. */
@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val server = MockWebServer()
    private val c = ApplicationProvider.getApplicationContext<BeltaraApp>().container

    private fun waitFor(cond: () -> Boolean) {
        val end = System.nanoTime() + 5_000_000_000
        while (!cond()) { check(System.nanoTime() < end) { "timeout" }; Thread.sleep(20) }
    }

    private fun json(body: String, code: Int = 200) = MockResponse().setResponseCode(code).setBody(body)

    @Before fun setUp() = runBlocking {
        server.start()
        val url = server.url("/").toString().trimEnd('/')
        c.settings.setServerUrl("$url/")
        waitFor { c.baseUrl == url }
    }

    @After fun tearDown() = server.shutdown()

    @Test fun guestLoginStoresTokenAndProfileAndNextRequestCarriesBearer() = runBlocking {
        server.enqueue(json("""{"token":"t1","user":{"id":7,"email":"","nickname":"游客7","provider":"guest"}}"""))
        server.enqueue(json("""{"items":[]}"""))
        assertTrue(c.authRepo.guestLogin().isSuccess)
        val login = server.takeRequest()
        assertEquals("/api/v1/auth/guest", login.path)
        assertTrue(login.body.readUtf8().contains("\"deviceId\":\"${c.settings.getOrCreateDeviceId()}\""))
        assertEquals("t1", c.settings.token.first())
        assertEquals("游客7", c.settings.nickname.first())
        assertEquals(7L, c.settings.userId.first())
        assertEquals("guest", c.settings.provider.first())
        c.libraryRepo.favorites()
        assertEquals("Bearer t1", server.takeRequest().getHeader("Authorization"))
    }

    @Test fun favouriteTogglesByIsFavorite() = runBlocking {
        repeat(2) { server.enqueue(json("""{"ok":true}""")) }
        assertEquals(true, c.libraryRepo.toggleFavorite(TrackDto(5, "雨")).getOrThrow())
        assertEquals(false, c.libraryRepo.toggleFavorite(TrackDto(5, "雨", isFavorite = true)).getOrThrow())
        assertEquals("POST /api/v1/favorites/5", server.takeRequest().requestLine.substringBeforeLast(' '))
        assertEquals("DELETE /api/v1/favorites/5", server.takeRequest().requestLine.substringBeforeLast(' '))
    }

    @Test fun trackUploadSendsTitleTextAndTopicInTheirOwnParts() = runBlocking {
        server.enqueue(json("""{"id":9,"title":"晚安"}"""))
        val f = File.createTempFile("rec", ".wav").apply { writeText("RIFF") }
        assertEquals(9L, c.libraryRepo.uploadTrack(f, "晚安", text = "正文", topic = " 话题 ").getOrThrow().id)
        val body = server.takeRequest().body.readUtf8()
        val parts = Regex("name=\"(\\w+)\"[^\r]*\r\n(?:[^\r]+\r\n)*\r\n([^\r]*)").findAll(body)
            .associate { it.groupValues[1] to it.groupValues[2] }
        assertEquals(mapOf("audio" to "RIFF", "title" to "晚安", "type" to "voice", "description" to "真人录制",
            "text" to "正文", "topic" to "话题"), parts)
    }

    @Test fun serverErrorMessageReachesCaller() = runBlocking {
        server.enqueue(json("""{"error":"名称不能为空"}""", 400))
        server.enqueue(json("oops", 500))
        assertEquals("名称不能为空", c.libraryRepo.createPlaylist("").exceptionOrNull()?.message)
        assertEquals("请求失败 (HTTP 500)", c.wallRepo.post("晚安").exceptionOrNull()?.message)
    }

    @Test fun offlineManagerDownloadsTrackToFileAndIndexAndRemovesIt() = runBlocking {
        server.enqueue(MockResponse().setBody("audio-bytes"))
        val om = c.offlineManager
        om.enqueue(TrackDto(3, "海浪", audioUrl = "/media/3.mp3?t=1"))
        waitFor { om.isDownloaded(3) && om.active.value.isEmpty() }
        val file = File(c.appContext.filesDir, "offline/3.mp3")
        assertEquals("audio-bytes", file.readText())
        assertEquals("/media/3.mp3?t=1", server.takeRequest().path)
        assertTrue(File(file.parentFile, "index.json").readText().contains("\"fileName\":\"3.mp3\""))
        om.remove(3)
        assertFalse(file.exists())
        assertFalse(om.isDownloaded(3))
        assertFalse(File(file.parentFile, "index.json").readText().contains("3.mp3"))
    }
}
