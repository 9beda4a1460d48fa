package com.beltara.app.player

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.view.View
import android.widget.RemoteViews
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.beltara.app.R
import com.beltara.app.data.remote.TrackDto
import com.beltara.app.widget.SoundWidgetProvider
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppWidgetManager
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Robolectric leaves out updateAppWidget(ComponentName, views), which the widget calls: it goes to each placed id. */
@Implements(AppWidgetManager::class)
class WidgetManagerByProvider : ShadowAppWidgetManager() {
    @Implementation protected fun updateAppWidget(provider: ComponentName, views: RemoteViews) = updateAppWidget(getAppWidgetIds(provider), views)
}

/** The sleep timer counts down by System.currentTimeMillis, which follows Robolectric's clock only in instrumented packages. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.beltara.app.player"], shadows = [WidgetManagerByProvider::class])
class PlayerConnectionTest {
    @get:Rule val server = AppServer { path ->
        when {
            path.startsWith("/audio/") -> MockResponse().setBody(Buffer().write(wav()))
            path.startsWith("/api/v1/tracks?category=rain") -> MockResponse().setBody(
                (1..4).joinToString(",", """{"items":[""", "]}") { """{"id":$it,"title":"曲$it","audioUrl":"/audio/$it.wav","categoryKey":"rain"}""" })
            else -> null
        }
    }

    @Test fun queuePlaysThroughContinuesAndPostsHistoryThenSleepTimerPausesAndTheWidgetResumes() {
        val app = server.app
        val pc = app.container.playerConnection
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val widget = widgets.getViewFor(widgets.createWidget(SoundWidgetProvider::class.java, R.layout.widget_sound))
        fun history() = server.bodies("POST /api/v1/history").map { it.substringAfter("trackId\":").substringBefore(',') }

        // Robolectric renders audio at once, so repeat-one holds each track until the test moves on.
        pc.setRepeatMode(Player.REPEAT_MODE_ONE)
        pc.playQueue((1L..3L).map { TrackDto(it, "曲$it", audioUrl = "/audio/$it.wav", categoryKey = "rain") })
        waitUntil { pc.state.value.isPlaying && widget.findViewById<TextView>(R.id.widget_title)!!.text == "曲1" }
        assertEquals(3, pc.state.value.queueSize)
        pc.next()
        pc.next()
        waitUntil { pc.state.value.queueIndex == 2 }
        // Back to play-through: the queue ends and continuous play appends track 4 of the same category.
        pc.setRepeatMode(Player.REPEAT_MODE_OFF)
        waitUntil { pc.state.value.currentTrack?.id == 4L && "4" in history() }
        assertEquals(listOf("1", "2", "3", "4"), history().distinct().sorted())

        // The sleep timer pauses the player after a minute; the widget's play button resumes it.
        pc.setRepeatMode(Player.REPEAT_MODE_ONE)
        val observer = MediaController.Builder(app, SessionToken(app, ComponentName(app, PlaybackService::class.java))).buildAsync()
        waitUntil { observer.isDone && observer.get().playWhenReady }
        pc.setSleepTimer(1)
        waitUntil(stepMs = 1000) { pc.sleepRemainingMs.value == -1L && !observer.get().playWhenReady }
        widget.findViewById<View>(R.id.widget_play)!!.performClick()
        waitUntil { observer.get().playWhenReady }
    }

    @Test fun pauseAfterTheLastTrackEndsWithItsQueueAndTheNextQueueContinues() {
        val app = server.app
        val pc = app.container.playerConnection
        val observer = MediaController.Builder(app, SessionToken(app, ComponentName(app, PlaybackService::class.java))).buildAsync()
        pc.setContinuous(true)
        // Pause-after-current on the only track of a play-through queue: the queue simply ends there.
        pc.playQueue(listOf(TrackDto(1, "曲1", audioUrl = "/audio/1.wav", categoryKey = "rain")))
        pc.sleepAfterCurrentTrack()
        waitUntil { observer.isDone && observer.get().playbackState == Player.STATE_ENDED }
        // The next queue's end appends tracks 3 and 4 of its category, as continuous play does.
        pc.playQueue(listOf(TrackDto(2, "曲2", audioUrl = "/audio/2.wav", categoryKey = "rain")))
        waitUntil { pc.state.value.currentTrack?.id in listOf(3L, 4L) }
    }

    /** 1 s of a quiet 8 kHz tone as a WAV file. */
    private fun wav(): ByteArray = ByteBuffer.allocate(44 + 16000).order(ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray()); putInt(36 + 16000); put("WAVEfmt ".toByteArray()); putInt(16)
        putShort(1); putShort(1); putInt(8000); putInt(16000); putShort(2); putShort(16)
        put("data".toByteArray()); putInt(16000)
        repeat(8000) { putShort((Math.sin(it / 4.0) * 3000).toInt().toShort()) }
    }.array()
}
