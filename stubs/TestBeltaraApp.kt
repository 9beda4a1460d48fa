// The host's part of running the app under Robolectric, for the start and the tests alike: Robolectric
// takes this class in place of BeltaraApp (it looks for "Test" + the application's name). Before the app's
// MediaController binds PlaybackService, the service's binder is registered, as a device would answer the
// bind; MediaPlayer (the mixer's layers) is given a length for every data source.
package com.beltara.app

import android.content.ComponentName
import android.content.Intent
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.beltara.app.player.PlaybackService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

class TestBeltaraApp : BeltaraApp() {
    override fun onCreate() {
        // media3 keeps session ids for the whole JVM, and nothing else ends the last test's service (and its player).
        MediaSession::class.java.getDeclaredField("SESSION_ID_TO_SESSION_MAP").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
        runCatching { last?.onDestroy() }
        // get() + onCreate() rather than create(), which would run the main looper first.
        val service = Robolectric.buildService(PlaybackService::class.java).get().also { it.onCreate() }
        last = service
        shadowOf(this).setComponentNameAndServiceForBindService(
            ComponentName(this, PlaybackService::class.java),
            service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE)),
        )
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(60_000, 0) }
        super.onCreate()
    }

    private companion object { var last: PlaybackService? = null }
}
