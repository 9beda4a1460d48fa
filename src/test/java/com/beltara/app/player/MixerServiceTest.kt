package com.beltara.app.player

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.beltara.app.BeltaraApp
import com.beltara.app.data.remote.MixerSoundDto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MixerServiceTest {
    @Test fun layersRunTheServiceWhoseNotificationPausesResumesAndStops() {
        val app = ApplicationProvider.getApplicationContext<BeltaraApp>()
        val engine = app.container.mixerEngine
        fun isMixer(i: Intent?) = i?.component?.className == MixerService::class.java.name
        fun mixerStopped() = generateSequence { shadowOf(app).nextStoppedService }.any(::isMixer)
        engine.setSounds(listOf(MixerSoundDto("rain", "屋檐细雨", "/a/rain.wav"), MixerSoundDto("waves", "温柔海浪", "/a/waves.wav")))
        engine.add("rain")
        engine.add("waves")
        waitUntil { shadowOf(app).allStartedServices.any(::isMixer) }

        val service = Robolectric.buildService(MixerService::class.java).create()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun action() = nm.getNotification(1002).actions[0].title.toString()
        fun send(action: String) = service.withIntent(Intent(app, MixerService::class.java).setAction(action)).startCommand(0, 0)
        waitUntil { nm.getNotification(1002).extras.getCharSequence(Notification.EXTRA_TEXT).toString() == "屋檐细雨 + 温柔海浪" }
        assertEquals("暂停", action())

        mixerStopped() // drains the stop sent while the mix was still empty
        send(MixerService.ACTION_PAUSE)
        waitUntil { action() == "继续" }
        // A paused mix keeps its service and notification (the container reacts on a background thread).
        Thread.sleep(500)
        assertFalse(mixerStopped())
        send(MixerService.ACTION_RESUME)
        waitUntil { action() == "暂停" && engine.isPlaying.value }
        send(MixerService.ACTION_STOP)
        waitUntil { shadowOf(service.get()).isStoppedBySelf && engine.active.value.isEmpty() }
    }
}
